package com.amazon.gallery.framework.gallery.widget;

import java.util.HashSet;
import java.util.Set;

/**
 * A class that exposes the status of a grid.
 */
public class GridStatus<T> {

    /**
     * Whether all visible ViewHolders are forced to show their content.
     */
    public boolean forceShow = false;

    /**
     * Holds the currently visible ViewHolders.
     */
    public Set<ViewHolder<T>> visibleList = new HashSet<ViewHolder<T>>(40);
}
