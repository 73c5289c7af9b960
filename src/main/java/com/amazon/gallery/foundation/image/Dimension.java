/*
 * Immutable pair of positive width and height, optionally scaled by a positive multiplier. The
 * copy constructor delegates to the scaling constructor, so both scaled paths share the same
 * checks.
 */
package com.amazon.gallery.foundation.image;

import org.apache.commons.lang3.Validate;

public final class Dimension {

    public final int w;
    public final int h;

    public Dimension(final int width, final int height) {
        Validate.isTrue(width > 0, "Width must be positive.");
        Validate.isTrue(height > 0, "Height must be positive.");

        this.w = width;
        this.h = height;
    }

    public Dimension(final int width, final int height, final double multiplier) {
        Validate.isTrue(width > 0, "Width must be positive.");
        Validate.isTrue(height > 0, "Height must be positive.");
        Validate.isTrue(multiplier > 0, "Scale must be positive.");

        // The cast truncates the scaled product: width 101 at multiplier 0.5 gives 50.5, which is
        // stored as 50.
        w = (int) (width * multiplier);
        h = (int) (height * multiplier);
    }

    public Dimension(final Dimension copy, final double multiplier) {
        this(copy.w, copy.h, multiplier);
    }
}
