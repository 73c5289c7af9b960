/*
 * Wraps a list of media items, taken as given rather than copied, together with the timeline query
 * that produced them. The default constructor leaves that query null.
 */
package com.amazon.gallery.framework.data.model;

import com.amazon.gallery.framework.model.TimelineQuery;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection over a list of media items, with the query that found them if there was one.
 */
public final class MediaItemCollectionBeanImpl implements MediaItemCollection {

    /**
     * Public and mutable; getMediaItems and iterator both return this same list, so edits through
     * any of them are shared.
     */
    public List<MediaItem> mediaItems;
    private final TimelineQuery timelineQuery;

    public MediaItemCollectionBeanImpl() {
        this(new ArrayList<MediaItem>(), null);
    }

    public MediaItemCollectionBeanImpl(List<MediaItem> mediaItems, TimelineQuery timelineQuery) {
        this.mediaItems = mediaItems;
        this.timelineQuery = timelineQuery;
    }

    @Override
    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    @Override
    public Iterable<MediaItem> iterator() {
        // Returns the list itself as the Iterable; nothing is copied.
        return mediaItems;
    }

    /**
     * The first item, or null when there is none.
     */
    @Override
    public MediaItem getCoverMediaItem() {
        return mediaItems.isEmpty() ? null : mediaItems.get(0);
    }

    @Override
    public TimelineQuery getTimelineQuery() {
        return timelineQuery;
    }
}
