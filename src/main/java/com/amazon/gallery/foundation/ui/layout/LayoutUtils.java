/*
 * Converts rectangles between layout and screen coordinates by adding or subtracting the layout's
 * current translation.
 */
package com.amazon.gallery.foundation.ui.layout;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Converts rectangles between layout coordinates and screen coordinates, which differ by the
 * layout's translation.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    public static void screenFromLayout(Layout layout, RectF layoutRect, RectF screenRect) {
        PointF translation = new PointF();
        layout.getTranslation(translation);
        screenRect.set(layoutRect);
        // A layout rect with left 100 and translation x of -40 lands at screen left 60.
        screenRect.offset(translation.x, translation.y);
    }

    public static void layoutRectFromScreenRect(Layout layout, RectF screenRect, RectF layoutRect) {
        PointF translation = new PointF();
        layout.getTranslation(translation);
        layoutRect.set(screenRect);
        // The inverse offset: screen left 60 with translation x of -40 gives layout left 100.
        layoutRect.offset(-translation.x, -translation.y);
    }
}
