package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import android.database.Cursor;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * Variant of {@link com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemDateParser}
 * that handles getting the created timestamp from media items that may not have datetaken
 * set, falling back to the modified or added date.
 */
public final class DefaultMediaItemDateParser implements
        MediaItemDateParser {
    /**
     * Retrieves the created timestamp for a {@link com.amazon.gallery.framework.model.media.MediaItem}
     * from a {@link android.database.Cursor} object containing data from a
     * {@link com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemSqliteImpl} object. In addition,
     * also retrieves the UTC timestamp and saves it into the {@link com.amazon.gallery.framework.model.media.MediaItem}.
     */
    @Override
    public final void setDateCreated(final Cursor cursor, final MediaItem mediaItem) {
        // Fallback source is date_modified if present, else date_added. getColumnIndexOrThrow
        // throws IllegalArgumentException when both are absent, even if datetaken exists.
        int index = cursor.getColumnIndex("date_modified");
        if (index == -1) {
            index = cursor.getColumnIndexOrThrow("date_added");
        }

        final int dateTakenIndex = cursor.getColumnIndex("datetaken");
        long createdUTC = 0;
        long created = 0;

        if (dateTakenIndex != -1) {
            createdUTC = cursor.getLong(dateTakenIndex);
            created = createdUTC;
        }

        // A datetaken of 0 counts as missing. A taken date stays raw in the UTC field and is
        // shifted to local time for created. The fallback puts one value in both, e.g. 1500000000
        // s becomes 1500000000000 ms.
        if (created != 0) {
            created = DateUtils.applyCurrentTimeZone(created);
        } else {
            // Stored in seconds; convert to milliseconds
            createdUTC = cursor.getLong(index) * 1000;
            created = createdUTC;
        }

        mediaItem.setDateCreatedMs(created);
        mediaItem.setDateCreatedUTCMs(createdUTC);
    }
}
