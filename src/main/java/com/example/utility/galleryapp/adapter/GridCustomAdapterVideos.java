/*
 * Supplies grid cells for video albums, each with its VideoAlbumsModel name and the thumbnail at
 * the same index in a parallel bitmap list, over a sample placeholder. Cells are inflated anew on
 * every call, and each field is set only when its list reaches that position.
 */
package com.example.utility.galleryapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.model.VideoAlbumsModel;

import java.util.ArrayList;
import java.util.List;

public class GridCustomAdapterVideos extends BaseAdapter {
    private Context context;
    private ArrayList<Bitmap> bitmapsList = new ArrayList<>();
    /**
     * Static, so all instances share this list and each constructor call replaces it for every one
     * of them.
     */
    private static List<VideoAlbumsModel> albums;

    public GridCustomAdapterVideos(Context context, List<VideoAlbumsModel> value, ArrayList<Bitmap> bitmapsList) {
        this.context = context;
        albums = value;
        this.bitmapsList = bitmapsList;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ll = LayoutInflater.from(context).inflate(R.layout.album_item, null);
        ViewHolder holder = new ViewHolder();
        holder.albumTitle = (TextView) ll.findViewById(R.id.label_text);
        holder.image = (ImageView) ll.findViewById(R.id.image);

        // Placeholder first, so a cell past the end of bitmapsList keeps the sample image.
        holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.sample));

        if (albums.size() > position) {
            holder.albumTitle.setText(albums.get(position).getAlbumName());
        }
        // A shorter bitmap list is allowed, e.g. 4 albums with 2 bitmaps leave cells 2 and 3 on
        // the placeholder.
        if (bitmapsList.size() > position) {
            holder.image.setImageBitmap(bitmapsList.get(position));
        }

        return ll;
    }

    private static class ViewHolder {
        private TextView albumTitle;
        private ImageView image;
    }
}
