/*
 * Draws a ruler whose ticks are 8 dp apart and shifted so that currentDegrees sits under the
 * centre mark, and redraws it whenever the value changes. A drag turns finger travel since the
 * down into whole degrees and clamps the value to the range. The listener's onScroll is called
 * only when the value changes, with onScrollStart on down and onScrollEnd on up or cancel around
 * it. setCurrentDegrees sets the value without clamping or notifying, while setDegreeRange clamps
 * it into the new range.
 */
package com.example.utility.galleryapp.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal ruler with one tick per degree under a fixed centre mark. Dragging it left or right
 * moves the current value within the range and reports it through the ScrollingListener.
 */
public class DegreeSeekBar extends View {

    private Paint tickPaint;
    private Paint markPaint;
    private Paint textPaint;
    /**
     * Pixels per degree, used both to place ticks and to turn finger travel into degrees.
     */
    private float spacing;
    private int minDegrees = -45;
    private int maxDegrees = 45;
    private int currentDegrees = 0;
    private float downX;
    /**
     * Value at the down; moves are measured from it, so rounding errors don't add up.
     */
    private int downDegrees;
    private ScrollingListener scrollingListener;

    public interface ScrollingListener {
        void onScrollStart();

        void onScroll(int currentDegrees);

        void onScrollEnd();
    }

    public DegreeSeekBar(Context context) {
        this(context, null);
    }

    public DegreeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        spacing = 8 * density;
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(density);
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setColor(Color.parseColor("#FF8C00"));
        markPaint.setStrokeWidth(2 * density);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setCurrentDegrees(int degrees) {
        currentDegrees = degrees;
        invalidate();
    }

    public void setDegreeRange(int min, int max) {
        minDegrees = min;
        maxDegrees = max;
        currentDegrees = Math.max(min, Math.min(max, currentDegrees));
        invalidate();
    }

    public void setScrollingListener(ScrollingListener listener) {
        scrollingListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float bottom = getHeight();
        float textHeight = textPaint.getTextSize();
        float tickTop = textHeight * 1.5f;
        //Ticks of the range, the current value under the centre mark
        for (int degrees = minDegrees; degrees <= maxDegrees; degrees++) {
            // Example: at 16 px per degree with value 10, the tick for 13 lies 48 px right of the
            // centre.
            float x = centerX + (degrees - currentDegrees) * spacing;
            // Ticks outside the view's width are skipped.
            if (x < 0 || x > getWidth()) {
                continue;
            }
            // Every fifth degree gets a full-height tick; the others start halfway down.
            float top = degrees % 5 == 0 ? tickTop : (tickTop + bottom) / 2;
            canvas.drawLine(x, top, x, bottom, tickPaint);
        }
        canvas.drawLine(centerX, tickTop, centerX, bottom, markPaint);
        canvas.drawText(currentDegrees + "\u00B0", centerX, textHeight, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downDegrees = currentDegrees;
                scrollingListener.onScrollStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                //Dragging left brings the higher values under the centre mark
                int degrees = downDegrees + Math.round((downX - event.getX()) / spacing);
                // Example: at 16 px per degree, with a down at 5° and the finger 50 px further
                // left, the value is 5 + round(3.125) = 8, then clamped into the range.
                degrees = Math.max(minDegrees, Math.min(maxDegrees, degrees));
                // The listener hears only changes, not every move event.
                if (degrees != currentDegrees) {
                    currentDegrees = degrees;
                    invalidate();
                    scrollingListener.onScroll(currentDegrees);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollingListener.onScrollEnd();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
