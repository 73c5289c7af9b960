/*
 * Null-object DrawableList: no drawables, an identity transform and -1 for every index lookup, so
 * callers need no null checks.
 */
package com.amazon.gallery.foundation.gfx.drawable.list;

import android.opengl.Matrix;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

import java.util.Collections;
import java.util.List;

/**
 * A list with no drawables and the identity transform.
 */
public final class EmptyDrawableList implements DrawableList {

    @Override
    public void getTransform(float[] transform) {
        // Overwrites the caller's array with the identity rather than leaving it as it was.
        Matrix.setIdentityM(transform, 0);
    }

    @Override
    public List<? extends AbstractDrawable> getDrawables() {
        return Collections.emptyList();
    }

    @Override
    public int getIndex(AbstractDrawable drawable) {
        // -1 marks a drawable as not in the list.
        return -1;
    }
}
