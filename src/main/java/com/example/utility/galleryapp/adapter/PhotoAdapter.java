/*
 * Fills a grid with bitmaps, styling each row by the concrete type of the context. Under
 * ImageDisplayActivity or VideoGridActivity, the row background shows the matching PhotoModel's
 * checked state. Under AlbumsActivity, the video badge follows the file extension in
 * PrivateFragment.privatePictures. Under VideoGridActivity, the badge is always shown. The row
 * count comes from bitmapsList alone, and the other two lists are read by position only after a
 * length check.
 */
package com.example.utility.galleryapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.AlbumsActivity;
import com.example.utility.galleryapp.activity.ImageDisplayActivity;
import com.example.utility.galleryapp.activity.VideoGridActivity;
import com.example.utility.galleryapp.fragment.PrivateFragment;
import com.example.utility.galleryapp.model.PhotoModel;

import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {
	private ArrayList<Bitmap> bitmapsList = new ArrayList<>();
	private ArrayList<String> filesNames = null;
	private ArrayList<PhotoModel> photoModels = new ArrayList<>();
	private Context context;

	public PhotoAdapter(Context context, ArrayList<Bitmap> bitmapsList, ArrayList<PhotoModel> models) {
		this.context = context;
		this.bitmapsList = bitmapsList;
		this.photoModels = models;
		if (context instanceof AlbumsActivity) {
			filesNames = PrivateFragment.privatePictures;
		}
	}

	@Override
	public int getCount() {
		return bitmapsList.size();
	}

	@Override
	public Object getItem(int position) {
		return bitmapsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The static list is read again on every call, so rows reflect its current contents rather
		// than the list at construction time.
		filesNames = PrivateFragment.privatePictures;
		ViewHolder holder;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Every call inflates a new row and ignores the passed-in view, so ViewHolder only groups
		// this row's child views locally.
		view = inflater.inflate(R.layout.photo_item, null);
		holder = new ViewHolder();
		view.setMinimumHeight(50);
		holder.layout = view.findViewById(R.id.background_image_view);
		holder.image = view.findViewById(R.id.photo_item_);
		holder.videoIcon = view.findViewById(R.id.video_icon_);
		if (context instanceof ImageDisplayActivity || context instanceof VideoGridActivity) {
			// The guard lets the model list be shorter than the bitmap list: with 3 models and 5
			// bitmaps, positions 3 and 4 fall to the white background.
			if (photoModels.size() > 0 && photoModels.size() > position) {
				if (photoModels.get(position).isChecked()) {
					holder.layout.setBackgroundColor(context.getResources().getColor(R.color.orange));
				} else {
					holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
				}
			} else {
				holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
			}
		}

		if (context instanceof AlbumsActivity) {
			// When there is no file name for a position, the image is hidden and the badge is left
			// as the layout defines it.
			if (filesNames == null || position >= filesNames.size()) {
				holder.image.setVisibility(View.GONE);
			} else {
				// The match is exact and case-sensitive: "a.jpg" hides the badge, while "a.JPG" or
				// "a.png" shows it.
				if (filesNames.get(position).endsWith(".jpg")) {
					holder.videoIcon.setVisibility(View.GONE);
				} else {
					holder.videoIcon.setVisibility(View.VISIBLE);
				}
				holder.image.setImageBitmap(bitmapsList.get(position));
			}
		} else {
			holder.image.setImageBitmap(bitmapsList.get(position));
		}
		// This runs after the album branch, so under VideoGridActivity the badge is visible on
		// every row.
		if (context instanceof VideoGridActivity) {
			holder.videoIcon.setVisibility(View.VISIBLE);
		}

		return view;
	}

	private static class ViewHolder {
		private ImageView image;
		private RelativeLayout videoIcon;
		private RelativeLayout layout;
	}
}
