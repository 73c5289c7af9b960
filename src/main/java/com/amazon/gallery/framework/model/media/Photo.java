package com.amazon.gallery.framework.model.media;

/**
 * A media item of type PHOTO.
 */
public interface Photo extends MediaItem {
}
