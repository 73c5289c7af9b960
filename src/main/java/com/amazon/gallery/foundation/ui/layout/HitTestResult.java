/*
 * Pairs an item with its index, and with the query point when the result came from a hit test.
 */
package com.amazon.gallery.foundation.ui.layout;

import android.graphics.PointF;

/**
 * A layout item with its index, and the point that found it when it came from a hit test.
 */
public class HitTestResult {
    public final int index;
    public final LayoutItem layoutItem;
    /**
     * The hit point in layout coordinates, or null when the result did not come from a point.
     */
    public final PointF queryPoint;

    public HitTestResult(int index, LayoutItem layoutItem) {
        this.index = index;
        this.layoutItem = layoutItem;
        this.queryPoint = null;
    }

    public HitTestResult(float x, float y, int index, LayoutItem layoutItem) {
        this.index = index;
        this.layoutItem = layoutItem;
        // The coordinates are copied into a new PointF.
        this.queryPoint = new PointF(x, y);
    }

    public final boolean hasQueryPoint() {
        return queryPoint != null;
    }
}
