/*
 * Enum constants that act as the built-in MediaProperty values; MediaProperty.fromString resolves
 * names against this enum alone.
 */
package com.amazon.gallery.framework.model.media;

/**
 * The properties the gallery gives media items: on the device, taken by the camera, marked as a
 * favorite, or opened from another app's data.
 */
public enum CommonMediaProperty implements MediaProperty {
    LOCAL,
    CAMERA,
    FAVORITE,
    BLOB
}
