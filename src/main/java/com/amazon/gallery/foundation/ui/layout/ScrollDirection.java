package com.amazon.gallery.foundation.ui.layout;

/**
 * Axis along which a layout scrolls.
 */
public enum ScrollDirection {
    HORIZONTAL,
    VERTICAL
}
