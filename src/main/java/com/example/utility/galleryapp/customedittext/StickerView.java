/*
 * Base view that wraps one content view, which a subclass supplies through setMainView, and adds
 * two round controls and three touch gestures. Dragging the body moves the view by the finger's
 * screen offset, and the delete control removes the view from its parent. The handle measures the
 * finger's distance and angle from the view's centre in screen coordinates, and scales the size by
 * the change in distance and the rotation by the change in angle. Gesture state is captured on
 * ACTION_DOWN and read on each ACTION_MOVE, so a move relies on a down first.
 */
package com.example.utility.galleryapp.customedittext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A sticker on the collage: its main view inside a border, dragged with a finger, with a delete
 * control (top left) and a corner handle (bottom right) that resizes and rotates it about its centre.
 */
public abstract class StickerView extends FrameLayout {

    private GradientDrawable border;
    private ImageView deleteButton;
    private ImageView scaleButton;
    /**
     * Side of each control in pixels (24 dp); the main view's margins are half of it, so the
     * controls sit on the border's corners.
     */
    private int controlSize;
    /**
     * Offset from the finger's raw position to the view's position, kept on down so the view
     * doesn't jump to the finger.
     */
    private float dX;
    private float dY;
    /**
     * Centre in the parent's coordinates, fixed when the handle is pressed so that resizing keeps
     * it still.
     */
    private float centerX;
    private float centerY;
    /**
     * The same centre in screen coordinates, compared with the finger's raw position.
     */
    private float rawCenterX;
    private float rawCenterY;
    /**
     * Values at the handle's down; each move scales and rotates relative to them rather than step
     * by step.
     */
    private float startDistance;
    private float startAngle;
    private float startRotation;
    private int startWidth;
    private int startHeight;

    public StickerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        controlSize = Math.round(24 * density);
        border = new GradientDrawable();
        border.setStroke(Math.round(2 * density), Color.WHITE);
        deleteButton = addControl(android.R.drawable.ic_menu_delete, Gravity.TOP | Gravity.LEFT);
        scaleButton = addControl(android.R.drawable.ic_menu_rotate, Gravity.BOTTOM | Gravity.RIGHT);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(StickerView.this);
            }
        });
        scaleButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    //Touch point in the parent's coordinates gives the centre in screen coordinates
                    float[] point = {event.getX() + v.getLeft(), event.getY() + v.getTop()};
                    // getMatrix includes the view's rotation and scale, so the point becomes where
                    // the handle actually appears.
                    getMatrix().mapPoints(point);
                    centerX = getX() + getWidth() / 2f;
                    centerY = getY() + getHeight() / 2f;
                    // Subtracts the touch's offset from the centre from the raw touch; e.g. raw x
                    // 500 with the touch 80 px right of the centre gives 420.
                    rawCenterX = event.getRawX() - (point[0] + getLeft() - centerX);
                    rawCenterY = event.getRawY() - (point[1] + getTop() - centerY);
                }
                float dx = event.getRawX() - rawCenterX;
                float dy = event.getRawY() - rawCenterY;
                float distance = (float) Math.hypot(dx, dy);
                float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startDistance = distance;
                        startAngle = angle;
                        startRotation = getRotation();
                        startWidth = getWidth();
                        startHeight = getHeight();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: the finger goes from 100 px to 150 px from the centre, so scale
                        // is 1.5 and a 200 px wide sticker becomes 300 px.
                        float scale = distance / startDistance;
                        ViewGroup.LayoutParams layoutParams = getLayoutParams();
                        // Never narrower than two controls, so the corner controls never overlap.
                        layoutParams.width = Math.max(2 * controlSize, Math.round(startWidth * scale));
                        layoutParams.height = Math.max(2 * controlSize, Math.round(startHeight * scale));
                        setLayoutParams(layoutParams);
                        // Repositions the view so its centre stays where it was on down.
                        setX(centerX - layoutParams.width / 2f);
                        setY(centerY - layoutParams.height / 2f);
                        // Example: a sticker at 10° whose handle turns 30° around the centre ends
                        // at 40°.
                        setRotation(startRotation + angle - startAngle);
                        break;
                }
                // Returning true on down makes the handle receive the rest of the gesture.
                return true;
            }
        });
    }

    //Puts the view inside the border, under the controls
    protected void setMainView(View view) {
        // The same border drawable is faded by setBorderInvisible and restored by
        // setBorderVisible.
        view.setBackground(border);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(controlSize / 2, controlSize / 2, controlSize / 2, controlSize / 2);
        // Index 0 places the view first, so the controls added in the constructor draw over it.
        addView(view, 0, params);
    }

    private ImageView addControl(int drawable, int gravity) {
        ImageView control = new ImageView(getContext());
        control.setImageResource(drawable);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.DKGRAY);
        control.setBackground(background);
        addView(control, new LayoutParams(controlSize, controlSize, gravity));
        return control;
    }

    public void setBorderInvisible() {
        // Only the border is hidden; the sticker body can still be dragged.
        border.setAlpha(0);
        deleteButton.setVisibility(INVISIBLE);
        scaleButton.setVisibility(INVISIBLE);
    }

    public void setBorderVisible() {
        border.setAlpha(255);
        deleteButton.setVisibility(VISIBLE);
        scaleButton.setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the view's own coordinates move with it while
                // it is dragged.
                dX = getX() - event.getRawX();
                dY = getY() - event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setX(event.getRawX() + dX);
                setY(event.getRawY() + dY);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
