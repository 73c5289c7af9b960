/*
 * Holds drawables in insertion order together with a public 16-float transform that getTransform
 * copies out, with no culling and no tracking of a rendered range.
 */
package com.amazon.gallery.foundation.gfx;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple DrawableList. Static, no culling, individual drawables display
 * independently.
 */
public final class SimpleDrawableList implements DrawableList {

    private final List<AbstractDrawable> drawables = new ArrayList<AbstractDrawable>();
    /**
     * Starts as all zeros and is written directly by callers; getTransform copies all 16 entries,
     * so its destination must hold at least 16 floats.
     */
    public final float[] matrix = new float[16];


    @Override
    public List<? extends AbstractDrawable> getDrawables() {
        // Returns the live list, so later addDrawable calls show up in it.
        return this.drawables;
    }

    @Override
    public void getTransform(float[] transform) {
        System.arraycopy(matrix, 0, transform, 0, matrix.length);
    }

    @Override
    public int updateRenderedRange(int firstRow, int viewport,
                                   List<? extends AbstractDrawable> drawables) {
        // no rendered range is tracked
        return -1;
    }

    public void addDrawable(AbstractDrawable abstractDrawable) {
        this.drawables.add(abstractDrawable);
    }
}
