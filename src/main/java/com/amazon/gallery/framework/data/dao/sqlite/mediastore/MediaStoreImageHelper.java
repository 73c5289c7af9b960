/*
 * Supplies the image-table details that MediaStoreItemHelper needs: the external images uri, the
 * PHOTO type, a photo date parser, and orientation as the extra column copied onto each item.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemDateParser;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.PhotoMediaItemDateParser;
import com.amazon.gallery.framework.data.model.MediaItemBeanImpl;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;

/**
 * Reads the media store's images; their taken date is wall-clock time.
 */
public class MediaStoreImageHelper extends MediaStoreItemHelper {

    /**
     * One parser is created per helper and reused for every row that fill reads.
     */
    private final MediaItemDateParser dateParser = new PhotoMediaItemDateParser();

    @Override
    protected final Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected final MediaType getMediaType() {
        return MediaType.PHOTO;
    }

    @Override
    protected final MediaItemDateParser getDateParser() {
        return dateParser;
    }

    @Override
    protected final String getExtraColumn() {
        return MediaStore.Images.ImageColumns.ORIENTATION;
    }

    /**
     * The item must be a MediaItemBeanImpl, or the cast throws; index is the position just after
     * the common columns.
     */
    @Override
    protected final void readExtraColumn(Cursor cursor, int index, MediaItem mediaItem) {
        ((MediaItemBeanImpl) mediaItem).setOrientation(cursor.getInt(index));
    }
}
