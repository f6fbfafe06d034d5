// Replacement for the colour picker library's ColorPickerDialog, written for this project.
// A dialog of colour swatches in rows of `columns`; a tap reports the colour and closes it.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;

public class ColorPickerDialog extends DialogFragment {

    private int titleResId;
    private int[] colors;
    private int selectedColor;
    private int columns;
    private int size;
    private ColorPickerSwatch.OnColorSelectedListener listener;

    // size: how many of the colours are shown
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        this.titleResId = titleResId;
        this.colors = colors;
        this.selectedColor = selectedColor;
        this.columns = columns;
        this.size = size;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int swatchSize = (int) (48 * getResources().getDisplayMetrics().density);
        int margin = swatchSize / 8;
        LinearLayout table = new LinearLayout(getActivity());
        table.setOrientation(LinearLayout.VERTICAL);
        table.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        LinearLayout row = null;
        // The library's size argument picks large or small swatches, but this stub reads it as the
        // number of colours to show, capped at the array's length, and always draws 48dp swatches.
        for (int i = 0; i < Math.min(size, colors.length); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                table.addView(row);
            }
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), colors[i], colors[i] == selectedColor,
                    new ColorPickerSwatch.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            if (listener != null) {
                                listener.onColorSelected(color);
                            }
                            dismiss();
                        }
                    });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setView(table)
                .create();
    }
}
