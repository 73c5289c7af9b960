/*
 * Lets the navigator find which container row holds a given row, to highlight it.
 */
package com.amazon.gallery.framework.kindle.timeline.model;

import java.util.List;

/**
 * A row that holds rows of its own, shown beneath it.
 */
public interface ExpandableContainer extends ContainerItem {
    List<? extends ContainerItem> getSubItems();
}
