/*
 * Lists sticker categories as icon tabs. Tapping a tab sets CollageActivity.changes and opens a
 * Stickers dialog whose arguments carry that category's name under "sticker_category".
 * categoryIcons and categoryNames are parallel arrays indexed by the same position. Because the
 * count comes from the names, the icon array needs at least as many entries.
 */
package com.example.utility.galleryapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.utility.galleryapp.R;
import com.example.utility.galleryapp.activity.CollageActivity;
import com.example.utility.galleryapp.fragment.Stickers;

public class StickerCategoryChooserAdapter extends RecyclerView.Adapter<StickerCategoryChooserAdapter.MyViewHolder> {
	private Context context;
	private int[] categoryIcons;
	private String[] categoryNames;
	private FragmentManager fragmentManager;

	public class MyViewHolder extends RecyclerView.ViewHolder {
		private RelativeLayout categoryTab;
		private ImageView categoryIcon;

		public MyViewHolder(View view) {
			super(view);
			categoryTab = view.findViewById(R.id.category_tab);
			categoryIcon = view.findViewById(R.id.category_icon);
		}
	}

	public StickerCategoryChooserAdapter(Context context, int[] categoryIcons, String[] categoryNames, FragmentManager fragmentManager) {
		this.context = context;
		this.categoryIcons = categoryIcons;
		this.categoryNames = categoryNames;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public int getItemCount() {
		// Item count follows the name array, not the icon array.
		return categoryNames.length;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.single_sticker_category_item, parent, false);
		MyViewHolder viewHolder = new MyViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, final int position) {
		holder.categoryIcon.setImageResource(categoryIcons[position]);
		holder.categoryTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The collage is marked as changed as soon as a category is tapped, before any
				// sticker is picked.
				CollageActivity.changes = true;
				Stickers st = new Stickers();
				Bundle b = new Bundle();
				// The final bound position is captured in the listener, so it names the category
				// shown at bind time.
				b.putString("sticker_category", categoryNames[position]);
				st.setArguments(b);
				// Each tap creates and shows a new dialog instance under the same tag.
				st.show(fragmentManager, "fragment_edit_name");
			}
		});
	}
}
