package com.example.utility.galleryapp.customedittext;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Sticker showing the image at a URL of the stickers service, loaded by Picasso.
 */
public class StickerTextView extends StickerView {

    private ImageView imageView;

    public StickerTextView(Context context, String stickerUrl) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setMainView(imageView);
        Picasso.get().load(stickerUrl).into(imageView);
    }
}
