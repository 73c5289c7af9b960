/*
 * Callback for a controller's scroll steps and for changes of the focused item.
 */
package com.amazon.gallery.foundation.ui.controller;

import com.amazon.gallery.foundation.ui.layout.ScrollDirection;

/**
 * Told when a controller scrolls its layout, and when the focused item of a one-at-a-time layout
 * changes.
 */
public interface ScrollListener {
    /**
     * @param scrollX   horizontal step of this scroll
     * @param scrollY   vertical step of this scroll
     * @param velocityX remaining horizontal fling distance
     * @param velocityY remaining vertical fling distance
     * @param translationX layout translation after the scroll
     * @param translationY layout translation after the scroll
     */
    void onScrollEvent(ScrollDirection direction, float scrollX, float scrollY, float velocityX, float velocityY,
            float translationX, float translationY);

    /**
     * The index of the item that had focus.
     */
    void onFocusLost(int lastIndex);

    /**
     * The index of the item that now has focus.
     */
    void onFocusGained(int focusedIndex);
}
