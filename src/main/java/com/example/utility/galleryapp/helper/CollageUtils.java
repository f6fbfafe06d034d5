package com.example.utility.galleryapp.helper;

import android.graphics.RectF;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * The layouts of the collage view: pieceSize areas in rows. Type 0 is a grid; any other type is one
 * strip per piece, stacked for an even themeId and side by side for an odd one.
 */
public class CollageUtils {

    public static PuzzleLayout getPuzzleLayout(int type, int pieceSize, int themeId) {
        int columns;
        if (type == 0) {
            columns = (int) Math.ceil(Math.sqrt(pieceSize));
        } else {
            columns = themeId % 2 == 0 ? 1 : pieceSize;
        }
        columns = Math.max(columns, 1);
        int rows = (pieceSize + columns - 1) / columns;
        PuzzleLayout layout = new PuzzleLayout();
        for (int i = 0; i < pieceSize; i++) {
            int row = i / columns;
            int column = i % columns;
            //The last row spreads its pieces over the whole width
            int inRow = Math.min(columns, pieceSize - row * columns);
            layout.addArea(new RectF((float) column / inRow, (float) row / rows,
                    (float) (column + 1) / inRow, (float) (row + 1) / rows));
        }
        return layout;
    }
}
