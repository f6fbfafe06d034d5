/*
 * Shows one thumbnail per frame URL, loaded with Picasso, and on a tap applies that frame to the
 * CollageActivity's frameView. Before replacing the frame it stores the view's current drawing
 * cache in CollageActivity's static savedBitmap and shows the undo button; it also sets the static
 * changes flag.
 */
package com.example.utility.galleryapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.CollageActivity;
import com.squareup.picasso.Picasso;

public class CollageFrameSelectionAdapter extends RecyclerView.Adapter<CollageFrameSelectionAdapter.MyViewHolder> {

    private Context context;
    private String[] frameUrl;

    /**
     * The frames array is kept as given, and its length is the item count.
     */
    public CollageFrameSelectionAdapter(Context context, String[] frames) {
        this.context = context;
        frameUrl = frames;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout frameTab;
        private ImageView imageFrame;

        public MyViewHolder(View view) {
            super(view);
            frameTab = (RelativeLayout) view.findViewById(R.id.frame_tab);
            imageFrame = (ImageView) view.findViewById(R.id.image_frame);
        }
    }

    @Override
    public int getItemCount() {
        return frameUrl.length;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.collage_frame_single_item,parent,false);
        return new MyViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // Each bind starts a new load into this holder's ImageView; Picasso replaces any earlier
        // request for the same view.
        Picasso.get().load(frameUrl[position]).into(holder.imageFrame);
        holder.frameTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollageActivity) context).frameView.buildDrawingCache();
                CollageActivity.undoButton.setVisibility(View.VISIBLE);
                // getDrawingCache returns the bitmap built by buildDrawingCache just before, taken
                // before the next line replaces the image; the casts need context to be a
                // CollageActivity.
                CollageActivity.savedBitmap = ((CollageActivity) context).frameView.getDrawingCache();
                // Loads the same URL as the thumbnail, now into the large frame view.
                Picasso.get().load(frameUrl[position]).into(((CollageActivity) context).frameView);
                CollageActivity.changes = true;
            }
        });

    }
}
