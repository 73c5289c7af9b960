/*
 * Reads one media store table into media items. Subclasses supply the table uri, media type, date
 * parser and one extra column. getProjection appends that extra column after the fixed ones, and
 * fill reads a row by fixed positions, so fill needs a cursor built from getProjection. The column
 * order in COLUMNS must match the indexes used in fill. cameraDirPath is only stored here, for
 * other code in the package to read.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemDateParser;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;

/**
 * Reads the media store rows of one media type into media items. The camera folder, if set, is
 * the one folder whose tag is marked CAMERA; otherwise any folder under DCIM is.
 */
public abstract class MediaStoreItemHelper {

    /**
     * Positions are fixed: fill reads _ID at 0, DATA at 1, DISPLAY_NAME at 2, MIME_TYPE at 3,
     * WIDTH at 4, HEIGHT at 5, SIZE at 6, DATE_ADDED at 8 and DATE_MODIFIED at 9. Reordering this
     * array breaks fill.
     */
    private static final String[] COLUMNS = {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.WIDTH,
        MediaStore.MediaColumns.HEIGHT,
        MediaStore.MediaColumns.SIZE,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    private String cameraDirPath;

    protected abstract Uri getContentUri();

    protected abstract MediaType getMediaType();

    protected abstract MediaItemDateParser getDateParser();

    /**
     * The column this type adds to the common ones.
     */
    protected abstract String getExtraColumn();

    /**
     * Sets what the extra column holds on the item.
     */
    protected abstract void readExtraColumn(Cursor cursor, int index, MediaItem mediaItem);

    public final void setCameraDirPath(String cameraDirPath) {
        this.cameraDirPath = cameraDirPath;
    }

    final String getCameraDirPath() {
        return cameraDirPath;
    }

    final String[] getProjection() {
        // With the 12 common columns, the extra column lands at index 12, which is the
        // COLUMNS.length that fill passes to readExtraColumn.
        String[] projection = new String[COLUMNS.length + 1];
        System.arraycopy(COLUMNS, 0, projection, 0, COLUMNS.length);
        projection[COLUMNS.length] = getExtraColumn();
        return projection;
    }

    /**
     * Sets the item's device fields from the cursor's row.
     */
    final void fill(Cursor cursor, MediaItem mediaItem) {
        long id = cursor.getLong(0);
        mediaItem.setLocalPath(cursor.getString(1));
        mediaItem.setName(cursor.getString(2));
        mediaItem.setMIMEType(cursor.getString(3));
        mediaItem.setWidth(cursor.getInt(4));
        mediaItem.setHeight(cursor.getInt(5));
        // The created date is left to the subclass's parser, which reads the cursor itself.
        getDateParser().setDateCreated(cursor, mediaItem);
        // The media store keeps these dates in seconds, so they are converted to milliseconds:
        // 1,700 becomes 1,700,000.
        mediaItem.setDateAddedMs(cursor.getLong(8) * 1000);
        mediaItem.setDateModifiedMs(cursor.getLong(9) * 1000);
        // The row's own uri is rebuilt from the table uri and the _ID read at index 0.
        mediaItem.getMetadata().put("media-store.uri", ContentUris.withAppendedId(getContentUri(), id).toString());
        // The size is kept in the metadata map as a decimal string.
        mediaItem.getMetadata().put("size", Long.toString(cursor.getLong(6)));
        mediaItem.getProperties().add(CommonMediaProperty.LOCAL);
        readExtraColumn(cursor, COLUMNS.length, mediaItem);
    }
}
