/*
 * Provides one shared MediaItemCollection that holds no items. Both the list and the iteration
 * give an empty list, the timeline query is null, and asking for a cover throws.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import com.amazon.gallery.framework.model.TimelineQuery;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

import java.util.Collections;
import java.util.List;

/**
 * Represent a MediaItem collection with no data.
 */
public final class EmptyMediaItemCollection implements MediaItemCollection {
    private static final EmptyMediaItemCollection INSTANCE
            = new EmptyMediaItemCollection();

    /**
     * Returns the single instance created at class load, so callers in this package always get the
     * same object.
     */
    static MediaItemCollection getInstance() {
        return INSTANCE;
    }

    @Override
    public final List<MediaItem> getMediaItems() {
        // The returned list is immutable, so adding to it throws.
        return Collections.emptyList();
    }

    @Override
    public final Iterable<MediaItem> iterator() {
        return Collections.emptyList();
    }

    @Override
    public final MediaItem getCoverMediaItem() {
        // An empty collection has no item to pick as cover, so callers must check before asking
        // for one.
        throw new UnsupportedOperationException("There is no cover media item for an EmptyMediaItemCollection");
    }

    @Override
    public final TimelineQuery getTimelineQuery() {
        // Callers get null here, not an empty query.
        return null;
    }
}
