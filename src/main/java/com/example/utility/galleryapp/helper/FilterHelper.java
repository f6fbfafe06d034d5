package com.example.utility.galleryapp.helper;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The filters behind the filter lists. Positions follow the adapters' names: NORMAL, AMARO, RISE,
 * HUDSON, XPROII, SIERRA, LOMOFI, EARLYBIRD, SUTRO, TOASTER, BRANNAN, INKWELL, WALDEN, HEFE,
 * VALENCIA, NASHVILLE, 1977, LORDKELVIN.
 */
public class FilterHelper {

    private static final float[] SEPIA = {
            0.393f, 0.769f, 0.189f, 0f,
            0.349f, 0.686f, 0.168f, 0f,
            0.272f, 0.534f, 0.131f, 0f,
            0f, 0f, 0f, 1f};

    public static GPUImageFilter getFilter(Context context, int position) {
        switch (position) {
            case 1: // AMARO: bright and warm
                return tint(1.1f, 1.15f, 1.08f, 0.95f);
            case 2: // RISE: soft golden glow
                return tint(0.85f, 1.12f, 1.05f, 0.9f);
            case 3: // HUDSON: cool blue
                return tint(1.0f, 0.9f, 1.0f, 1.2f);
            case 4: // XPROII: vivid with a yellow cast
                return tint(1.4f, 1.1f, 1.1f, 0.8f);
            case 5: // SIERRA: faded
                return tint(0.6f, 1.05f, 1.0f, 0.95f);
            case 6: // LOMOFI: saturated
                return tint(1.6f, 1.0f, 1.0f, 1.0f);
            case 7: // EARLYBIRD: strong sepia
                return new GPUImageColorMatrixFilter(0.8f, SEPIA);
            case 8: // SUTRO: dark and muted purple
                return tint(0.5f, 0.9f, 0.8f, 0.9f);
            case 9: // TOASTER: orange heat
                return tint(1.1f, 1.2f, 0.95f, 0.75f);
            case 10: // BRANNAN: muted green metal
                return tint(0.7f, 0.95f, 1.05f, 0.95f);
            case 11: // INKWELL: black and white
                return tint(0f, 1.0f, 1.0f, 1.0f);
            case 12: // WALDEN: washed yellow
                return tint(0.9f, 1.1f, 1.1f, 0.8f);
            case 13: // HEFE: rich and warm
                return tint(1.3f, 1.1f, 1.0f, 0.9f);
            case 14: // VALENCIA: light sepia
                return new GPUImageColorMatrixFilter(0.4f, SEPIA);
            case 15: // NASHVILLE: pink
                return tint(1.0f, 1.1f, 0.95f, 1.05f);
            case 16: // 1977: faded red
                return tint(0.8f, 1.15f, 0.9f, 0.95f);
            case 17: // LORDKELVIN: retro orange
                return tint(1.2f, 1.3f, 1.0f, 0.6f);
            default: // NORMAL
                return new GPUImageFilter();
        }
    }

    /**
     * Sets the saturation (0 grey, 1 unchanged), then scales red, green and blue.
     */
    private static GPUImageFilter tint(float saturation, float red, float green, float blue) {
        float[] luma = {0.213f, 0.715f, 0.072f};
        float[] scale = {red, green, blue};
        float[] matrix = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                matrix[row * 4 + col] = scale[row] * (luma[col] * (1 - saturation) + (row == col ? saturation : 0));
            }
        }
        matrix[15] = 1f;
        return new GPUImageColorMatrixFilter(1.0f, matrix);
    }
}
