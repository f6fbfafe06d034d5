/*
 * Shows one preview tile per filter label, each a GPUImageView that renders the adapter's single
 * bitmap through the filter FilterHelper returns for that position. Binding sets the filter and
 * the label, and wires a click that applies the same position's filter to the hosting activity's
 * filterCollagePreview. Attaching a tile to the window reloads the bitmap into its preview. A
 * label and its filter are paired only by position, so the order of the label array has to follow
 * FilterHelper's numbering.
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

public class ImageFilterSelectionAdapter extends RecyclerView.Adapter<ImageFilterSelectionAdapter.MyViewHolder> {
    Context context;
    Bitmap image;
    /**
     * Display labels only; getItemCount returns this array's 18 entries, so FilterHelper.getFilter
     * is asked for positions 0 to 17.
     */
    String[] filters = {
            "NORMAL", "AMARO", "RISE", "HUDSON", "XPROII",
            "SIERRA", "LOMOFI", "EARLYBIRD", "SUTRO", "TOASTER", "BRANNAN", "INKWELL", "WALDEN",
            "HEFE", "VALENCIA", "NASHVILLE", "1977", "LORDKELVIN"
    };

    public class MyViewHolder extends RecyclerView.ViewHolder{
        private GPUImageView filterPreview;
        private TextView filterName;
        public MyViewHolder(View view){
            super(view);
            filterPreview = view.findViewById(R.id.filter_preview);
            filterName = view.findViewById(R.id.filter_name);
        }
    }
    public ImageFilterSelectionAdapter(Context context, Bitmap image){
        this.context = context;
        this.image = image;
    }

    @Override
    public int getItemCount() {
        return filters.length;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_filter_single_item, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The same position picks both the rendered filter and the label text below it.
        holder.filterPreview.setFilter(FilterHelper.getFilter(context, position));
        holder.filterName.setText(filters[position]);
        holder.filterPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the adapter was built with a CollageFilterActivity context; any other
                // context throws ClassCastException here.
                CollageFilterActivity activity = (CollageFilterActivity) context;
                // The click reads holder.getAdapterPosition() at tap time rather than the bound
                // position, so it uses the holder's current place in the list.
                activity.filterCollagePreview.setFilter(FilterHelper.getFilter(context, holder.getAdapterPosition()));

            }
        });

    }
    @Override
    public void onViewAttachedToWindow(MyViewHolder holder) {
        // The old image is cleared before the shared bitmap is set again, so each attach starts
        // the preview from the original bitmap. Marking the holder non-recyclable keeps
        // RecyclerView from handing this tile to another position.
        holder.filterPreview.getGPUImage().deleteImage();
        holder.filterPreview.setImage(image);
        holder.setIsRecyclable(false);
        super.onViewAttachedToWindow(holder);
    }
}
