/*
 * Pairs a layout drawable with its position in the layout's list, as returned by hit tests and
 * focus lookups, and compares by both.
 */
package com.amazon.photos.layout;

import com.amazon.photos.display.gl.GLDrawable;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * A drawable of a layout, such as the one at a touched point, with its index among the layout's
 * drawables.
 */
public class HitTestResult<D extends GLDrawable> {

    /**
     * The index points into the drawables list of the layout that produced the result.
     */
    public final int index;
    @NonNull
    public final D drawable;

    public HitTestResult(final int index, @NonNull final D drawable) {
        this.index = index;
        this.drawable = drawable;
    }

    @Override
    public boolean equals(@CheckForNull final Object obj) {
        if (!(obj instanceof HitTestResult)) {
            return false;
        }
        final HitTestResult<?> other = (HitTestResult<?>) obj;
        // Two results are equal only for the same index and equal drawables; hashCode mixes the
        // same two fields.
        return index == other.index && drawable.equals(other.drawable);
    }

    @Override
    public int hashCode() {
        return index * 31 + drawable.hashCode();
    }

    @Override
    public String toString() {
        return "HitTestResult [index=" + index + ", drawable=" + drawable + "]";
    }
}
