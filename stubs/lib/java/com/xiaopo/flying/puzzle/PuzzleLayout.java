// Replacement for the puzzle (collage) library's PuzzleLayout, written for this project.
// A layout is a list of areas, each a rectangle in fractions (0..1) of the puzzle view's size.
package com.xiaopo.flying.puzzle;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PuzzleLayout {

    private final List<RectF> areas = new ArrayList<>();

    public void addArea(RectF area) {
        areas.add(area);
    }

    public int getAreaCount() {
        return areas.size();
    }

    RectF getArea(int index) {
        return areas.get(index);
    }
}
