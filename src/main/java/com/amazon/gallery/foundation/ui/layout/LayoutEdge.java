/*
 * One edge of the layout bounds.
 */
package com.amazon.gallery.foundation.ui.layout;

/**
 * An edge of the layout bounds.
 */
public enum LayoutEdge {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
