/*
 * Plain enum with two constants and no behaviour; MediaItem reads and sets it.
 */
package com.amazon.gallery.framework.model.media;

/**
 * Whether a media item stands alone or groups several frames.
 */
public enum GroupType {
    NONE,
    LENTICULAR
}
