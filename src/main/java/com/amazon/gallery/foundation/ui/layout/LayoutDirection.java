/*
 * Direction in which items are laid out from the current position.
 */
package com.amazon.gallery.foundation.ui.layout;

/**
 * Direction in which items are laid out from the current position; BOTH lays out both ways.
 */
public enum LayoutDirection {
    FORWARD,
    REVERSE,
    BOTH
}
