/*
 * Derives tag strings from a media item's creation time. hasDateTime reports whether the three tag
 * fields were filled; when it is false they stay null.
 */
package com.amazon.gallery.framework.kindle.util;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.framework.model.media.MediaItem;

public final class DateCreated {
    private MediaItem mediaItem;
    public boolean hasDateTime;
    public String dateTimeTag;
    public String gpsDateTag;
    public String gpsTimeTag;

    public DateCreated(final MediaItem mediaItem) {
        this.mediaItem = mediaItem;

        final long date = mediaItem.getDateCreatedMs();
        // A creation time of 0 is treated as having no date.
        if (date == 0) {
            hasDateTime = false;
        } else {
            final String dateString = DateUtils.getDateFormat(date);
            // The formatted date must split into exactly two space-separated parts; for "a b",
            // gpsDateTag becomes "a" and gpsTimeTag becomes "b". Any other count leaves the tags
            // unset.
            final String[] parts = dateString.split(" ");

            if (parts.length != 2) {
                hasDateTime = false;
            } else {
                // dateTimeTag comes from a separate format without a time zone, not from the split
                // parts.
                dateTimeTag = DateUtils.getDateFormatWithoutTimeZone(date);

                gpsDateTag = parts[0];
                gpsTimeTag = parts[1];

                hasDateTime = true;
            }
        }
    }
}
