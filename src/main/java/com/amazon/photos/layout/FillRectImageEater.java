/*
 * Image eater that hands its whole area to one postcard, taking the first from the list and
 * returning how many it took, zero or one.
 */
package com.amazon.photos.layout;

import android.graphics.RectF;

import com.amazon.photos.display.gl.GLPhoto;

import java.util.List;

/**
 * Fills its whole rectangle, less the padding, with the next postcard. Its scale is its weight
 * when a {@link SplitImageEater} shares out a rectangle.
 */
public class FillRectImageEater extends ImageEater {

    public FillRectImageEater(final int scale) {
        super(scale, SplitDimension.NONE);
    }

    @Override
    public int addPostcards(final List<GLPhoto> drawn, final RectF clientArea, final int clientAreaTopOffset,
            final float thumbSize, final float slideY) {
        if (drawn.isEmpty()) {
            return 0;
        }
        final RectF rect = new RectF(clientArea);
        // Insetting each side by half the padding leaves a full padding between two neighbouring
        // rectangles.
        rect.inset(PADDING / 2f, PADDING / 2f);
        drawn.remove(0).setRect(rect);
        return 1;
    }
}
