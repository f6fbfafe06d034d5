// Stand-in for the GL image library's GPUImageView, a plain replacement written for this project.
// It draws the image with its filter on the CPU, scaled to fit and centred.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GPUImageView extends View {

    private final GPUImage gpuImage = new GPUImage(this);

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.filter = filter;
        invalidate();
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.image = bitmap;
        invalidate();
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /** The filtered image at the image's own size. */
    public Bitmap capture() throws InterruptedException {
        Bitmap image = gpuImage.image;
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        gpuImage.draw(new Canvas(result), new RectF(0, 0, image.getWidth(), image.getHeight()));
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap image = gpuImage.image;
        if (image == null) {
            return;
        }
        float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
        float left = (getWidth() - image.getWidth() * scale) / 2f;
        float top = (getHeight() - image.getHeight() * scale) / 2f;
        gpuImage.draw(canvas, new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale));
    }
}
