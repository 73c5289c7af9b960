package com.amazon.gallery.framework.gallery.utils;

/**
 * Maps the index of an item in a layout, which may also hold dividers, to its index in the
 * collection.
 */
public interface IndexConverter {
    /**
     * @return the collection index, or -1 if the layout index holds no collection item
     */
    int layoutToCollectionIndex(int layoutIndex);
}
