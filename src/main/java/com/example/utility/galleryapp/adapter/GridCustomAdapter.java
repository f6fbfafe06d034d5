/*
 * Supplies grid cells for albums, each showing the album name and the thumbnail at the same index
 * in a parallel bitmap list, with R.drawable.sample as the placeholder. Each field is filled only
 * when its list has an entry at that position, so the two lists may differ in length. A fresh
 * album_item cell is inflated on every call.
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
import com.example.utility.galleryapp.model.AlbumModel;

import java.util.ArrayList;
import java.util.List;

public class GridCustomAdapter extends BaseAdapter {
    private Context context;
    private List<AlbumModel> albums;
    private ArrayList<Bitmap> bitmapsList = new ArrayList<>();

    public GridCustomAdapter(Context context, List<AlbumModel> value, ArrayList<Bitmap> bitmapList) {
        this.context = context;
        this.albums = value;
        this.bitmapsList = bitmapList;
    }

    @Override
    public int getCount() {
        return albums.size(); //returns total of items in the list
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position); //returns list item at the specified position
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ll = LayoutInflater.from(context).inflate(R.layout.album_item, null);
        ViewHolder holder = new ViewHolder();

        holder.image = (ImageView) ll.findViewById(R.id.image);
        holder.albumTitle = (TextView) ll.findViewById(R.id.label_text);

        // Placeholder first, so a cell with no bitmap at its position still shows the sample
        // image.
        holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.sample));
        // Selecting the TextView and letting it scroll horizontally keeps a long album name on one
        // line; a TextView's marquee scrolling runs only while it is selected.
        holder.albumTitle.setSelected(true);
        holder.albumTitle.setHorizontallyScrolling(true);
        // The bitmap check below lets a shorter bitmap list fall back to the placeholder, e.g. 5
        // albums with 3 bitmaps leave cells 3 and 4 on the sample image.
        if (albums.size() > position) {
            holder.albumTitle.setText(albums.get(position).getAlbumName());
        }
        if (bitmapsList.size() > position) {
            holder.image.setImageBitmap(bitmapsList.get(position));
        }

        return ll;
    }

    private class ViewHolder {
        private TextView albumTitle;
        private ImageView image;
    }
}
