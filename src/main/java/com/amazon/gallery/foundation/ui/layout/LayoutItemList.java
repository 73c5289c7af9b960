package com.amazon.gallery.foundation.ui.layout;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

import java.util.List;

/**
 * The interface containing the list of layout items arranged by the layout.
 * <p>
 * Implementations of this interface do not understand how the items are
 * arranged, but maintain an ordered list of items and maintain state about
 * which items are visible and which items need to be placed from local to
 * global coordinates
 */
public interface LayoutItemList {
    /**
     * Indices run from 0 to getItemCount() - 1. Layout.getItemSafe checks this range before
     * calling.
     */
    LayoutItem getItem(int index);

    int getItemCount();

    void discardItem(int index);

    /**
     * Commits the laid out items.
     */
    void commit();

    /**
     * Sets the translation of this layout to x and y
     *
     * @param x
     * @param y
     */
    void setTranslation(float x, float y);

    /**
     * Gets the translation of this layout
     *
     * @param translation
     */
    void getTranslation(PointF translation);

    /**
     * Set the layout type so that this object can handle virtual positioned
     * layout items
     */
    void setLayoutType(LayoutType layoutType);

    /**
     * Recalculates the visibility of the given drawable.
     *
     * @param drawable
     */
    void recalculateVisibility(AbstractDrawable drawable);

    /**
     * Returns the positions and items that are committed.
     */
    Pair<List<Integer>, List<LayoutItem>> getCommittedItems();

    /**
     * Takes a point in client view coordinates and adjusts it to the coordinate
     * space of the layout.
     *
     * @param x
     * @param y
     * @return
     */
    PointF viewCoordToLayoutCoord(float x, float y);

    /**
     * Writes into layoutRect. Layout passes its client rect here and then offsets the result by
     * the negated translation itself.
     */
    void viewRectToLayoutRect(RectF viewRect, RectF layoutRect);

    /**
     * Converts in place. Layout.setTranslationDelta adds the shift only after it has been
     * overwritten here.
     */
    void viewShiftToLayoutShift(PointF shift);
}
