package com.amazon.photos.layout;

/**
 * Specifies a sort order.
 */
public enum LayoutSort {
    NAME_ASC, // A-Z
    /**
     * Newest first; SimilarItems uses it to list recently modified albums.
     */
    DATE_DESC
}
