package com.amazon.gallery.foundation.ui.layout;

/**
 * Shape of the client area.
 */
public enum Orientation {
    LANDSCAPE,
    PORTRAIT
}
