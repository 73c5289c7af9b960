package com.amazon.avod.graphics.util;

/**
 * Integer Range utility that can be recycled through clear().
 */
public final class IntegerRange {

    public int mBegin = 0;
    /**
     * Begin 0 with end -1 is the empty range that clear() restores.
     */
    public int mEnd = -1;

    public final void set(final int begin, final int end) {
        this.mBegin = begin;
        this.mEnd = end;
    }

    public final void clear() {
        this.mBegin = 0;
        this.mEnd = -1;
    }
}
