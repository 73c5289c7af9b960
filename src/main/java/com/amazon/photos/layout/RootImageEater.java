/*
 * Places one full-width block of the mosaic and passes it to its only child, which shares it out
 * further; its own weight is one and it splits nothing.
 */
package com.amazon.photos.layout;

import android.graphics.RectF;

import com.amazon.photos.display.gl.GLPhoto;

import java.util.List;

/**
 * A block of the mosaic as wide as the client area, its height following its span proportions
 * (xSpan wide by ySpan high), placed slideY below the top of the client area and its offset; its
 * eater fills it.
 */
public class RootImageEater extends ImageEater {

    private final int xSpan;
    private final int ySpan;

    public RootImageEater(final int xSpan, final int ySpan, final ImageEater eater) {
        super(1, SplitDimension.NONE, eater);
        this.xSpan = xSpan;
        this.ySpan = ySpan;
    }

    @Override
    public int addPostcards(final List<GLPhoto> drawn, final RectF clientArea, final int clientAreaTopOffset,
            final float thumbSize, final float slideY) {
        final float top = clientArea.top + clientAreaTopOffset + slideY;
        // Height is the width times ySpan over xSpan, worked in float because the width is a
        // float: width 900 with spans 3 by 2 gives 600.
        final RectF block = new RectF(clientArea.left, top, clientArea.right, top + clientArea.width() * ySpan / xSpan);
        return children[0].addPostcards(drawn, block, clientAreaTopOffset, thumbSize, slideY);
    }
}
