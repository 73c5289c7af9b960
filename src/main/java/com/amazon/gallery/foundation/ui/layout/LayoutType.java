/*
 * Kinds of layout, split by whether they show a collection of items.
 */
package com.amazon.gallery.foundation.ui.layout;

/**
 * Kind of a layout: collections (grid, mosaic) or one item at a time (single, zoom).
 */
public enum LayoutType {
    GRID,
    MOSAIC,
    SINGLE,
    ZOOM;

    /**
     * @return true for layouts that show many items of a collection at once
     */
    public boolean isCollection() {
        return this == GRID || this == MOSAIC;
    }
}
