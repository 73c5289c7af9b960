/*
 * Snapshot taken when a pinch starts, holding the layout translation, the centre item and its
 * neighbours with their rectangles.
 */
package com.amazon.gallery.foundation.ui.controller.zoom;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.layout.LayoutItem;

/**
 * What a pinch started with: the layout translation, the item at the centre and its neighbours,
 * and their rectangles at that moment.
 */
public class PinchContext {
    public final PointF translation = new PointF();
    /**
     * Null when there is no item on that side, which hasLeft checks.
     */
    public LayoutItem left;
    public LayoutItem focused;
    public LayoutItem right;
    /**
     * Final and filled in place, so each snapshot reuses these objects.
     */
    public final RectF leftRect = new RectF();
    public final RectF focusedRect = new RectF();
    public final RectF rightRect = new RectF();

    public final boolean hasLeft() {
        return left != null;
    }

    public final boolean hasFocused() {
        return focused != null;
    }

    public final boolean hasRight() {
        return right != null;
    }
}
