package com.amazon.gallery.foundation.ui.layout;

import android.graphics.RectF;

/**
 * The interface for an item that resides in the Layout.  Each layout may have
 * its own concrete implementation for greater efficiency and representation of
 * the state of the layout item.
 */
public interface LayoutItem {

    /**
     * Passed to loadTexture to tell a preload apart from a normal load.
     */
    public enum LoadReason {
        FOR_PRELOAD,
        NORMAL_LOAD
    }
    /**
     * Set the rectangle of the object, in the world coordinates
     *
     * @param rect
     */
    void setRect(RectF rect);

    /**
     * Get the rectangle of the object, in the world coordinates
     *
     * @param rect
     */
    void getRect(RectF rect);

    /**
     * Translates the layout item rectangle by deltaX and deltaY
     *
     * @param deltaX
     * @param deltaY
     */
    void translate(float deltaX, float deltaY);

    /**
     * Sets whether this item has focus.
     *
     * @param focus
     */
    void setFocus(boolean focus);

    /**
     * Sets whether this item has focus, with an additional region index.
     *
     * @param focus
     */
    void setFocus(boolean focus, int regionIndex);

    /**
     * Sets whether this item is highlighted.
     *
     * @param highlight
     */
    void setHighlight(boolean highlight);

    /**
     * Loads the texture of this item for the given reason.
     *
     * @param reason
     */
    void loadTexture(LoadReason reason);

    /**
     * Get item related content dimensions.
     */
    int getContentWidth();

    /**
     * Counterpart of getContentWidth, in the same units the implementation uses.
     */
    int getContentHeight();

    /**
     * Text describing the item. Its format is left to the implementation.
     */
    String getDescription();
}
