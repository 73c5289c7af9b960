/*
 * Read-only accessors over a query's results; getCoverMediaItem and iterator are conveniences over
 * the same items that getMediaItems returns.
 */
package com.amazon.gallery.framework.model.media;

import com.amazon.gallery.framework.model.TimelineQuery;

import java.util.List;

/**
 * The media items a query returned, in the query's order.
 */
public interface MediaItemCollection {
    List<MediaItem> getMediaItems();

    /**
     * The same items, as the list itself.
     */
    Iterable<MediaItem> iterator();

    /**
     * The first item; the collection must not be empty.
     */
    MediaItem getCoverMediaItem();

    TimelineQuery getTimelineQuery();
}
