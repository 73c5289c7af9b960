/*
 * Fitting modes read by ImageUtils.isMatched and ImageUtils.scaleDimension.
 */
package com.amazon.gallery.foundation.gfx;

/**
 * How an image is fitted to an area: wholly inside it, covering it, or left as it is.
 */
public enum ScaleMode {
    SCALE_TO_FIT,
    SCALE_TO_FILL,
    NO_RESIZE
}
