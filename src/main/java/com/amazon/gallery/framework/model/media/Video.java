/*
 * MediaItem subtype that adds a duration that can be read and written.
 */
package com.amazon.gallery.framework.model.media;

/**
 * A media item of type VIDEO; its duration is in milliseconds.
 */
public interface Video extends MediaItem {
    long getDuration();

    void setDuration(long duration);
}
