/*
 * Holds drawables in insertion order together with one 4x4 transform, given as 16 floats, that
 * callers read by copying.
 */
package com.amazon.gallery.foundation.gfx.drawable.list;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

import java.util.ArrayList;
import java.util.List;

public final class SimpleDrawableList implements DrawableList {

    private final List<AbstractDrawable> drawables = new ArrayList<AbstractDrawable>();

    /**
     * This array is public, so writes to it change the transform that getTransform returns.
     */
    public final float[] matrix = new float[16];

    @Override
    public final List<? extends AbstractDrawable> getDrawables() {
        return drawables;
    }

    @Override
    public final void getTransform(float[] matrix) {
        // The caller's array must hold at least 16 floats.
        System.arraycopy(this.matrix, 0, matrix, 0, this.matrix.length);
    }

    public final void addDrawable(AbstractDrawable drawable) {
        drawables.add(drawable);
    }

    @Override
    public final int getIndex(AbstractDrawable drawable) {
        // Returns the first entry for which drawable.equals holds, or -1 if there is none; a null
        // argument throws at the equals call.
        for (int i = 0; i < drawables.size(); i++) {
            if (drawable.equals(drawables.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
