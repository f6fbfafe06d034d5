/*
 * Shows a grid of sticker images that Picasso loads from the string entries. Tapping one sends a
 * broadcast with action "sticker_broadcast", carrying that entry under "sticker_url", then
 * dismisses the owning Stickers dialog. Any receiver registered for that action gets the chosen
 * entry.
 */
package com.example.utility.galleryapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.fragment.Stickers;
import com.squareup.picasso.Picasso;

public class StickerChooserAdapter extends RecyclerView.Adapter<StickerChooserAdapter.MyViewHolder> {
	private Context context;
	private String[] stickers;
	private Stickers stickersObject;

	public class MyViewHolder extends RecyclerView.ViewHolder {
		private RelativeLayout stickerTab;
		private ImageView stickerIcon;

		public MyViewHolder(View view) {
			super(view);
			stickerTab = view.findViewById(R.id.sticker_tab);
			stickerIcon = view.findViewById(R.id.sticker_icon);
		}
	}

	public StickerChooserAdapter(Context context, String[] stickers, Stickers stickersObject) {
		this.context = context;
		this.stickers = stickers;
		this.stickersObject = stickersObject;
	}

	@Override
	public int getItemCount() {
		return stickers.length;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.single_sticker_item, parent, false);
		MyViewHolder viewHolder = new MyViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, final int position) {
		// Picasso loads the entry asynchronously into the icon view, so the icon may appear after
		// binding returns.
		Picasso.get().load(stickers[position]).into(holder.stickerIcon);
		holder.stickerTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("sticker_broadcast");
				intent.putExtra("sticker_url", stickers[position]);
				// The broadcast goes out before the dialog is dismissed, so the choice is sent
				// even though the picker closes right away.
				context.sendBroadcast(intent);
				stickersObject.dismiss();
			}
		});
	}
}
