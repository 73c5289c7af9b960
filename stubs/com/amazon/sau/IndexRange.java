// Stand-in for the outside SICS image-cache library (com.amazon.sau), which can't be had.
package com.amazon.sau;

/** A range of indexes, compared by value. */
public final class IndexRange {
    public int start;
    public int end;

    public void set(final int start, final int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof IndexRange && ((IndexRange) o).start == start && ((IndexRange) o).end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }
}
