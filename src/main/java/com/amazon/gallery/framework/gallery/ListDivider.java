package com.amazon.gallery.framework.gallery;

import com.google.common.collect.Range;

/**
 * A divider between sections and aggregates in the grid.
 */
public abstract class ListDivider {

    // Range of section in the collection
    Range<Integer> range;
    boolean highlighted = false;

    // The index at which the associated section or aggregate starts
    int indexOffset;
    protected DividerDrawable drawable;

    protected ListDivider(int indexOffset) {
        this.indexOffset = indexOffset;
    }

    /**
     * Does not use the factory and returns the stored drawable, which is null until assigned.
     */
    public DividerDrawable getDrawable(DividerTextureFactory dividerTextureFactory) {
        return drawable;
    }
}
