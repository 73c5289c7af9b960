/*
 * Supplies the video-table details that MediaStoreItemHelper needs: the external video uri, the
 * VIDEO type, the default date parser, and duration as the extra column, read as a long and set on
 * the item.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.DefaultMediaItemDateParser;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemDateParser;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.Video;

/**
 * Reads the media store's videos; their taken date is UTC, and their duration is read too.
 */
public class MediaStoreVideoHelper extends MediaStoreItemHelper {

    /**
     * One parser is created per helper and reused for every row that fill reads.
     */
    private final MediaItemDateParser dateParser = new DefaultMediaItemDateParser();

    @Override
    protected final Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected final MediaType getMediaType() {
        return MediaType.VIDEO;
    }

    @Override
    protected final MediaItemDateParser getDateParser() {
        return dateParser;
    }

    @Override
    protected final String getExtraColumn() {
        return MediaStore.Video.VideoColumns.DURATION;
    }

    /**
     * The item must be a Video, or the cast throws; the duration comes from the column just after
     * the common ones.
     */
    @Override
    protected final void readExtraColumn(Cursor cursor, int index, MediaItem mediaItem) {
        ((Video) mediaItem).setDuration(cursor.getLong(index));
    }
}
