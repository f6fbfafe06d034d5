// Replacement for the image cropping library's CropImageActivity, written for this project.
// Shows the picture (from the intent's data) with a crop rectangle, at first the whole picture;
// dragging near an edge or corner moves it, dragging inside moves the rectangle. "Crop" writes
// that part of the picture as a JPEG into the cache dir and returns its file Uri as the result's data.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            // This decodes the picture at full size and ignores its EXIF orientation, unlike the
            // library's activity, which samples a large picture down and turns it upright before
            // showing it.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }
        cropView = new CropView(this, bitmap);
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void crop() {
        Rect region = new Rect();
        cropView.crop.round(region);
        Bitmap cropped = Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height());
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }
        // The library's activity reads its source Uri and options from intent extras and returns
        // its result as a parcelable extra. This stub instead takes the Uri from the intent's data
        // and returns the cropped file's Uri as the result's data, the form
        // CropImage.getActivityResult in these stubs reads.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    private static class CropView extends View {

        private final Bitmap bitmap;
        // the crop rectangle, in the bitmap's pixels
        final RectF crop;
        private final Matrix toView = new Matrix();
        private final Matrix toBitmap = new Matrix();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // the edges being dragged; none of them: the rectangle is moved
        private boolean left, top, right, bottom, moving;
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            crop = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            toView.invert(toBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, toView, paint);
            RectF r = new RectF();
            toView.mapRect(r, crop);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawRect(0, 0, getWidth(), r.top, paint);
            canvas.drawRect(0, r.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, r.top, r.left, r.bottom, paint);
            canvas.drawRect(r.right, r.top, getWidth(), r.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            canvas.drawRect(r, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] p = {event.getX(), event.getY()};
            toBitmap.mapPoints(p);
            float x = p[0], y = p[1];
            // what a finger reaches around an edge, in bitmap pixels
            float slop = toBitmap.mapRadius(24 * getResources().getDisplayMetrics().density);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    left = Math.abs(x - crop.left) < slop;
                    right = !left && Math.abs(x - crop.right) < slop;
                    top = Math.abs(y - crop.top) < slop;
                    bottom = !top && Math.abs(y - crop.bottom) < slop;
                    moving = !(left || right || top || bottom) && crop.contains(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = x - lastX, dy = y - lastY;
                    if (moving) {
                        crop.offset(clamp(dx, -crop.left, bitmap.getWidth() - crop.right), clamp(dy, -crop.top, bitmap.getHeight() - crop.bottom));
                    }
                    if (left) crop.left = clamp(crop.left + dx, 0, crop.right - slop);
                    if (right) crop.right = clamp(crop.right + dx, crop.left + slop, bitmap.getWidth());
                    if (top) crop.top = clamp(crop.top + dy, 0, crop.bottom - slop);
                    if (bottom) crop.bottom = clamp(crop.bottom + dy, crop.top + slop, bitmap.getHeight());
                    invalidate();
                    break;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
