package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import android.database.Cursor;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * Variant of {@link com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemDateParser}
 * that handles "photos", setting both the created and UTC timestamp fields to the same value.
 */
public final class PhotoMediaItemDateParser implements
        MediaItemDateParser {
    /**
     * Retrieves the created timestamp for a {@link com.amazon.gallery.framework.model.media.MediaItem}
     * from a {@link android.database.Cursor} object containing data from a
     * {@link com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemSqliteImpl} object, and
     * saves it as both the created and UTC timestamp of the {@link com.amazon.gallery.framework.model.media.MediaItem}.
     */
    @Override
    public final void setDateCreated(final Cursor cursor, final MediaItem mediaItem) {
        // Same column fallback as the default parser. Throws IllegalArgumentException if neither
        // date_modified nor date_added exists.
        int index = cursor.getColumnIndex("date_modified");
        if (index == -1) {
            index = cursor.getColumnIndexOrThrow("date_added");
        }

        final int dateTakenIndex = cursor.getColumnIndex("datetaken");
        long created = 0;

        if (dateTakenIndex != -1) {
            created = cursor.getLong(dateTakenIndex);
        }

        // Unlike the default parser, both fields get the time-zone-adjusted value when datetaken
        // is non-zero. A zero datetaken falls back, e.g. 1500000000 s becomes 1500000000000 ms.
        if (created != 0) {
            created = DateUtils.applyCurrentTimeZone(created);
        } else {
            // Stored in seconds; convert to milliseconds
            created = cursor.getLong(index) * 1000;
        }

        mediaItem.setDateCreatedMs(created);
        mediaItem.setDateCreatedUTCMs(created);
    }
}
