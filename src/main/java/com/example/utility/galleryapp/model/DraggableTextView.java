/*
 * Builds a collage box whose main view is a centred EditText. The size and colour setters pass
 * straight to it, and hiding or showing the border and icons also hides or shows the text cursor.
 */
package com.example.utility.galleryapp.model;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;

/**
 * Draggable text box of the collage: an EditText the user types in, sized and coloured by
 * CollageActivity's text panel.
 */
public class DraggableTextView extends DraggableView {

    private EditText editText;

    public DraggableTextView(Context context) {
        super(context);
        editText = new EditText(context);
        editText.setGravity(Gravity.CENTER);
        setMainView(editText);
    }

    @Override
    public void setTextSize(int size) {
        // EditText.setTextSize(int) reads the value in scaled pixels, so 30 becomes 60 px when the
        // scaled density is 2.
        editText.setTextSize(size);
    }

    @Override
    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    @Override
    public void setBordersAndIconsInvisible() {
        super.setBordersAndIconsInvisible();
        editText.setCursorVisible(false);
    }

    @Override
    public void setBordersAndIconsVisible() {
        super.setBordersAndIconsVisible();
        editText.setCursorVisible(true);
    }
}
