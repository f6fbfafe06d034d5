// Stand-in for the GL image library's GPUImage, a plain replacement written for this project.
// It holds the image and filter of one GPUImageView and draws them on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class GPUImage {

    private final View view;
    Bitmap image;
    GPUImageFilter filter = new GPUImageFilter();

    GPUImage(View view) {
        this.view = view;
    }

    public void deleteImage() {
        image = null;
        view.invalidate();
    }

    /** Draws the image with the filter applied, scaled into dst. */
    void draw(Canvas canvas, RectF dst) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(filter.getColorFilter());
        canvas.drawBitmap(image, null, dst, paint);
    }
}
