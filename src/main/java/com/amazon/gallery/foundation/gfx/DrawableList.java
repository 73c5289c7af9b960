package com.amazon.gallery.foundation.gfx;

import java.util.List;

/**
 * Supplies drawables, their rendered range and a transform for rendering.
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
     * Provides the range of drawables for rendering.
     * 
     * @param start
     *            first drawable of the range
     * @param numDrawables
     *            number of drawables in the range
     * @param drawables
     *            the drawables
     */
    int updateRenderedRange(int start, int numDrawables, final List<? extends AbstractDrawable> drawables);
}
