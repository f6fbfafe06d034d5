/*
 * Feeds a list widget one row per album, pairing each AlbumModel with the thumbnail at the same
 * index in a parallel bitmap list; getView inflates a fresh album_list_item row on every call and
 * fills its title and image.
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

public class AlbumListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Bitmap> bitmapsList = new ArrayList<>();
    /**
     * Static, so all instances share this list and each constructor call replaces it for every one
     * of them.
     */
    private static List<AlbumModel> albums;


    public AlbumListAdapter(Context context, List<AlbumModel> value, ArrayList<Bitmap> bitmapsList) {
        this.context = context;
        albums = value;
        this.bitmapsList = bitmapsList;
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
        // convertView is never reused: a new row is inflated on each call, and the ViewHolder is
        // only a local grouping, not attached to the row.
        View ll = LayoutInflater.from(context).inflate(R.layout.album_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.albumTitle = (TextView) ll.findViewById(R.id.list_item_title);
        holder.image = (ImageView) ll.findViewById(R.id.item_thumbnail);

        holder.albumTitle.setText(albums.get(position).getAlbumName());
        // bitmapsList must be at least as long as albums; getCount follows albums, so a shorter
        // bitmap list makes get(position) throw IndexOutOfBoundsException.
        holder.image.setImageBitmap(bitmapsList.get(position));

        return ll;
    }

    private static class ViewHolder {
        private TextView albumTitle;
        private ImageView image;
    }
}
