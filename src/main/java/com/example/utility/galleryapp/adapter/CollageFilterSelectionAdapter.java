/*
 * Lists one preview per filter name, each a GPUImageView showing the same bitmap through the
 * filter FilterHelper returns for that position. Tapping a preview applies that position's filter
 * to the main preview of the CollageFilterActivity the adapter was built with. The labels in
 * filters and FilterHelper's filters are both picked by position, so their order must match.
 */
package com.example.utility.galleryapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.CollageFilterActivity;
import com.example.utility.galleryapp.helper.FilterHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CollageFilterSelectionAdapter extends RecyclerView.Adapter<CollageFilterSelectionAdapter.MyViewHolder> {

    private Context context;
    private Bitmap image;

    /**
     * Labels only; the item count comes from this array's length (18), and item i shows filters[i]
     * while its preview uses FilterHelper.getFilter(context, i).
     */
    private String filters[]= new String[]{"NORMAL", "AMARO", "RISE", "HUDSON", "XPROII", "SIERRA", "LOMOFI",
            "EARLYBIRD", "SUTRO", "TOASTER", "BRANNAN", "INKWELL", "WALDEN", "HEFE", "VALENCIA", "NASHVILLE",
            "1977", "LORDKELVIN"};

    public CollageFilterSelectionAdapter(Context context, Bitmap image) {
        this.context = context;
        this.image = image;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView filterName;
        private GPUImageView filterPreview;

        public MyViewHolder(View view) {
            super(view);
            filterPreview = (GPUImageView) view.findViewById(R.id.filter_preview);
            filterName = (TextView) view.findViewById(R.id.filter_name);
        }
    }

    @Override
    public int getItemCount() {
        return filters.length;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = LayoutInflater.from(context).inflate(R.layout.collage_filter_single_item,parent,false);
        return new MyViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.filterPreview.setFilter(FilterHelper.getFilter(context, position));
        holder.filterName.setText(filters[position]);
        holder.filterPreview.setOnClickListener(new View.OnClickListener() {
            // The index is read with holder.getAdapterPosition() at tap time instead of the
            // captured position; the context must be a CollageFilterActivity or the cast throws
            // ClassCastException.
            @Override
            public void onClick(View v) {
                ((CollageFilterActivity) context).filterCollagePreview.setFilter(FilterHelper.getFilter(context, holder.getAdapterPosition()));
            }
        });

    }

    @Override
    public void onViewAttachedToWindow(MyViewHolder holder) {

        // The image is cleared and set again on each attach, and the holder is marked
        // non-recyclable so its GPUImageView is not reused for another position.
        holder.filterPreview.getGPUImage().deleteImage();
        holder.filterPreview.setImage(image);
        holder.setIsRecyclable(false);
        super.onViewAttachedToWindow(holder);

    }

}
