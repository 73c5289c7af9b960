/*
 * Divides a rectangle among child eaters in proportion to their weights, one after another along a
 * single axis, and lets each child fill its share; the number of postcards added is the sum the
 * children report.
 */
package com.amazon.photos.layout;

import android.graphics.RectF;

import com.amazon.photos.display.gl.GLPhoto;

import java.util.List;

/**
 * Shares its rectangle out among its children by their weights: a VERTICAL split stacks them top
 * to bottom, a HORIZONTAL split sets them side by side. Its own weight is the sum of theirs.
 */
public class SplitImageEater extends ImageEater {

    public SplitImageEater(final SplitDimension dimension, final ImageEater... children) {
        // The weight is summed before the superclass is built, so a nested split weighs as much as
        // all of its leaves.
        super(totalSpanned(children), dimension, children);
    }

    private static int totalSpanned(final ImageEater... children) {
        int total = 0;
        for (final ImageEater child : children) {
            total += child.numSpanned;
        }
        return total;
    }

    @Override
    public int addPostcards(final List<GLPhoto> drawn, final RectF clientArea, final int clientAreaTopOffset,
            final float thumbSize, final float slideY) {
        int added = 0;
        // Any dimension other than VERTICAL is cut across the width. Example: VERTICAL with height
        // 300 and children weighing 1 and 2 gives them 100 and 200, the second starting where the
        // first ends.
        float start = dimension == SplitDimension.VERTICAL ? clientArea.top : clientArea.left;
        final float extent = dimension == SplitDimension.VERTICAL ? clientArea.height() : clientArea.width();
        for (final ImageEater child : children) {
            final float size = extent * child.numSpanned / numSpanned;
            final RectF part = dimension == SplitDimension.VERTICAL
                    ? new RectF(clientArea.left, start, clientArea.right, start + size)
                    : new RectF(start, clientArea.top, start + size, clientArea.bottom);
            added += child.addPostcards(drawn, part, clientAreaTopOffset, thumbSize, slideY);
            start += size;
        }
        return added;
    }
}
