/*
 * Two-constant enum returned by MediaItem.getType, with no behaviour.
 */
package com.amazon.gallery.framework.model.media;

/**
 * The kind of a media item.
 */
public enum MediaType {
    PHOTO,
    VIDEO
}
