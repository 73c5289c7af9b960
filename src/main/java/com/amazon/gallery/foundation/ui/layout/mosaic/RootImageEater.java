/*
 * Wraps an ImageEater as a column template: size and cells are forwarded to the wrapped eater. It
 * adds length, which MosaicGenerator uses to size the column before asking it for cells.
 */
package com.amazon.gallery.foundation.ui.layout.mosaic;

import android.graphics.RectF;

import java.util.List;

/**
 * The template of one column of a horizontally scrolling mosaic (one row of a vertical one): its
 * width is xSpan / ySpan of its height, and its eater divides it into cells.
 */
public class RootImageEater extends ImageEater {
    public final int xSpan;
    public final int ySpan;
    private final ImageEater eater;

    public RootImageEater(int xSpan, int ySpan, ImageEater eater) {
        super(1);
        this.xSpan = xSpan;
        this.ySpan = ySpan;
        this.eater = eater;
    }

    /**
     * @return the column's length along the scroll axis for the given extent across it
     */
    public final float length(float across) {
        // For example, across 580 with xSpan 3 and ySpan 2 gives 870; the multiplication runs in
        // float because across is a float.
        return across * xSpan / ySpan;
    }

    @Override
    public final int size() {
        return eater.size();
    }

    @Override
    public final void cells(RectF area, float padding, boolean transposed, List<RectF> out) {
        eater.cells(area, padding, transposed, out);
    }
}
