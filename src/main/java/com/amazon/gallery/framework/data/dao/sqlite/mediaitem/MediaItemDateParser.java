/*
 * One method that reads a media store cursor row and sets a media item's creation dates from it.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import android.database.Cursor;

import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * Sets a media item's creation dates from a media store row.
 */
public interface MediaItemDateParser {
    void setDateCreated(Cursor cursor, MediaItem mediaItem);
}
