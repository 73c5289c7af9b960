/*
 * Extends the service's Collection with a sort type, which PhotosLocalFilePathHandler compares
 * when deciding whether its cached item list must be rebuilt.
 */
package com.amazon.gallery.whisperplay;

import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.photos.services.Collection;

public final class SortedCollection extends Collection {

    MediaItemSortType sortType;

    public final void setSortType(MediaItemSortType sortType) {
        this.sortType = sortType;
    }

    public final MediaItemSortType getSortType() {
        return sortType;
    }
}
