package com.amazon.gallery.foundation.ui.layout;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

import java.util.List;

/**
 * Lets a host address items drawn by one view as separate virtual views by int id.
 * LayoutVirtualViewManager uses Integer.MIN_VALUE for no view.
 */
public abstract interface VirtualViewInterface {
    /**
     * Returns the virtual view id at the given point.
     * @param x The x location of our touch event in child coordinates.
     * @param y The y location of our touch event in child coordinates.
     * @return The virtual id for this view.
     */
    public abstract int getVirtualViewIdAt(final float x, final float y);

    /**
     * This will fill our list with the ids of our currently visible items.
     * @param virtualViewIds Our list to fill.
     */
    public abstract void getVisibleVirtualViewIds(final List<Integer> virtualViewIds);

    /**
     * Way for the host to ask for the current rect of the item.
     * @param virtualViewId The Id of our view.
     * @param rect The rect for this view.
     */
    public abstract void getRectFromId(final int virtualViewId, final RectF rect);

    /**
     * Listener notified when the view changes.
     */
    public static interface ViewChangedListener {
        /**
         *  Callback for when our view has changed.
         */
        public abstract void onViewChanged();
    }
    
    /**
     * Allows one to get callbacks when the view changes.
     * @param listener The listener to add for callbacks.
     */
    public abstract void addViewChangedListener(final ViewChangedListener listener);

    /**
     * Gets the current view port.
     * @param recycledRect The rect for our view port.
     */
    public void getViewPort(final RectF recycledRect);

    /**
     * Returns the drawable for a virtual view id. The layout-backed implementation returns null
     * for Integer.MIN_VALUE.
     */
    public abstract AbstractDrawable getDrawable(final int virtualViewId);
}
