/*
 * Carries an ADD or REMOVE action together with the affected item in public final fields that
 * receivers read directly.
 */
package com.amazon.gallery.framework.gallery.utils.messaging;

import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * Posted on the messaging bus when a media item joins or leaves the multi-selection.
 */
public final class CabMediaItemEvent {
    public enum Action {
        ADD,
        REMOVE
    }

    public final Action action;
    public final MediaItem mediaItem;

    public CabMediaItemEvent(Action action, MediaItem mediaItem) {
        this.action = action;
        this.mediaItem = mediaItem;
    }
}
