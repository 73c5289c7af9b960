package com.amazon.gallery.foundation.gfx.drawable.list;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

import java.util.List;

/**
 * Supplies drawables, their indices and a transform for rendering.
 */
public interface DrawableList {
    /**
     * Writes the transform into the passed array.
     * 
     * @param transform
     *            receives the transform
     */
    void getTransform(float[] transform);

    /**
     * @return the drawables to render
     */
    List<? extends AbstractDrawable> getDrawables();

    /**
     * @return the index of the drawable in the list, or -1 when it is not in the list
     */
    int getIndex(AbstractDrawable drawable);
}
