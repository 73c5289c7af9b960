/*
 * Static checks that classify a media item by its id or by its properties. The two tests are
 * independent, so one item can pass both.
 */
package com.amazon.gallery.framework.model.media;

import com.amazon.gallery.framework.model.ObjectID;

/**
 * Tells where a media item's content lives.
 */
public final class MediaItemUtil {

    private MediaItemUtil() {
    }

    /**
     * True when the item has a cloud id: local ids have 0 as their most significant half.
     */
    public static boolean isCloudMediaItem(MediaItem mediaItem) {
        ObjectID id = mediaItem.getObjectId();
        // A null id counts as not cloud.
        return id != null && id.getMostSignificantBits() != 0;
    }

    public static boolean isLocalMediaItem(MediaItem mediaItem) {
        return mediaItem.hasProperty(CommonMediaProperty.LOCAL);
    }
}
