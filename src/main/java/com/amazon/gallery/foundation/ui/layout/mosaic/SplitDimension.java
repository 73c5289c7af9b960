/*
 * Names the two ways a split eater can divide its area; the mosaic's scroll direction decides
 * which screen axis each one means.
 */
package com.amazon.gallery.foundation.ui.layout.mosaic;

/**
 * How a split eater divides its area, for a horizontally scrolling mosaic: VERTICAL stacks its
 * parts top to bottom, HORIZONTAL puts them side by side. A vertically scrolling mosaic swaps the
 * two.
 */
public enum SplitDimension {
    HORIZONTAL,
    VERTICAL
}
