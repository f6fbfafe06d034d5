/*
 * Builds a movable collage box as a FrameLayout that stacks a subclass's main view under two
 * corner icons, and moves the box with the finger. A subclass must pass its view to setMainView,
 * because the edit icon's listener, the focus handling and the border all act on mainView.
 * Focusing the main view, directly or through the edit icon, asks the owning CollageActivity to
 * show its text panel for this box. Dragging is split in two: onInterceptTouchEvent records the
 * start and decides when a move becomes a drag, and onTouchEvent repositions the box.
 */
package com.example.utility.galleryapp.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.utility.galleryapp.activity.CollageActivity;

/**
 * A box on the collage that the user drags with a finger: its main view inside a dashed border, a
 * delete icon (top left) and an edit icon (top right) that opens CollageActivity's text panel.
 * The owning CollageActivity selects its boxes by id, so a deleted box stays in its list.
 */
public abstract class DraggableView extends FrameLayout {

    private View mainView;
    private GradientDrawable border;
    private ImageView deleteButton;
    private ImageView editButton;
    private int iconSize;
    private int touchSlop;
    private float downX;
    private float downY;
    private float dX;
    private float dY;

    public DraggableView(Context context) {
        super(context);
        // The icon size is 24 dp in pixels, for example 48 px at density 2. The touch slop is the
        // platform's distance a finger may stray before a move counts as a drag.
        float density = getResources().getDisplayMetrics().density;
        iconSize = Math.round(24 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        border = new GradientDrawable();
        // Dashed white stroke 2 dp wide, with 6 dp dashes and 3 dp gaps. The same drawable becomes
        // the main view's background in setMainView.
        border.setStroke(Math.round(2 * density), Color.WHITE, 6 * density, 3 * density);
        deleteButton = addIcon(android.R.drawable.ic_menu_delete, Gravity.TOP | Gravity.LEFT);
        editButton = addIcon(android.R.drawable.ic_menu_edit, Gravity.TOP | Gravity.RIGHT);
        // Both icon listeners cast the context to CollageActivity, so a box must be created with
        // that activity as its context.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(DraggableView.this);
                ((CollageActivity) getContext()).hideEditTextPanel();
            }
        });
        // The first tap only focuses the main view, and its focus listener then opens the panel. A
        // tap while it already has focus opens the panel directly, because no focus change would
        // fire.
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Focusing the main view opens the panel for this box
                if (mainView.hasFocus()) {
                    ((CollageActivity) getContext()).showTextEditPanel(DraggableView.this);
                } else {
                    mainView.requestFocus();
                }
            }
        });
        // Wrap-content params of RelativeLayout's type, for a parent of that layout.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private ImageView addIcon(int drawable, int gravity) {
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(drawable);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.DKGRAY);
        icon.setBackground(background);
        addView(icon, new LayoutParams(iconSize, iconSize, gravity));
        return icon;
    }

    //Puts the view inside the border, under the icons; focusing it selects this box
    protected void setMainView(View view) {
        mainView = view;
        mainView.setBackground(border);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A half-icon margin on each side puts the border's corners at the icons' centres. With 48
        // px icons the border starts 24 px in, so each icon straddles a corner.
        params.setMargins(iconSize / 2, iconSize / 2, iconSize / 2, iconSize / 2);
        // Index 0 draws the view beneath both icons the constructor already added. The children
        // become: main view at 0, delete icon at 1, edit icon at 2.
        addView(mainView, 0, params);
        mainView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((CollageActivity) getContext()).showTextEditPanel(DraggableView.this);
                }
            }
        });
    }

    public abstract void setTextSize(int size);

    public abstract void setTextColor(int color);

    public void setBordersAndIconsInvisible() {
        // Alpha 0 hides the dashed border but keeps the background set. INVISIBLE icons keep their
        // layout space, so the box does not shift or resize.
        border.setAlpha(0);
        deleteButton.setVisibility(INVISIBLE);
        editButton.setVisibility(INVISIBLE);
    }

    public void setBordersAndIconsVisible() {
        border.setAlpha(255);
        deleteButton.setVisibility(VISIBLE);
        editButton.setVisibility(VISIBLE);
    }

    public void setPressedEditButton(DraggableView view) {
        // Tints the edit icon of the box passed in, while setUnPressedEditButton clears the tint
        // on this box.
        view.editButton.setColorFilter(Color.parseColor("#FF8C00"));
    }

    public void setUnPressedEditButton() {
        editButton.clearColorFilter();
    }

    //A move past the touch slop drags the box instead of reaching the main view or the icons
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the box moves under the finger, so
                // coordinates relative to the box would shift during the drag.
                downX = event.getRawX();
                downY = event.getRawY();
                // The offset is also set here because, after an intercept, onTouchEvent gets the
                // following moves but never this down event.
                dX = getX() - downX;
                dY = getY() - downY;
                // Returning false lets the down reach the children, so taps on the text and the
                // icons still work.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Either axis past the slop starts a drag. With a 16 px slop, a move 10 px right
                // and 20 px down is intercepted, and the children then get a cancel.
                return Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This case is reached when no child took the down, for example a touch in the
                // margin around the main view. Returning true keeps the later events coming here.
                dX = getX() - event.getRawX();
                dY = getY() - event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The new position is the finger plus the stored offset. A box at x 100 touched at
                // raw x 250 gets dX -150, so the finger at 300 puts it at x 150.
                setX(event.getRawX() + dX);
                setY(event.getRawY() + dY);
                return true;
        }
        // Up, cancel and other actions get the default FrameLayout handling.
        return super.onTouchEvent(event);
    }
}
