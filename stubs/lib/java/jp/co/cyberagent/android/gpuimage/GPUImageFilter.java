// Stand-in for the GL image library's GPUImageFilter, a plain replacement written for this project.
// Filters are applied on the CPU through a ColorFilter; this base filter leaves the picture as it is.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorFilter;

public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /** The colour filter to draw the image with; null draws it unchanged. */
    ColorFilter getColorFilter() {
        return null;
    }
}
