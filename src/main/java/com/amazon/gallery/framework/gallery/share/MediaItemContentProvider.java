/*
 * Answers queries about media items from the DAOs and serves image files, all under the media
 * path. query fills a MatrixCursor with fixed columns: one row for media/id, or every item,
 * optionally of one tag, in the order the subclass supplies. getType and openFile resolve the same
 * media/id form through findItem. openFile uses the original file on disk and otherwise falls back
 * to MediaItemShareStore.getImageFile at the item's own size.
 */
package com.amazon.gallery.framework.gallery.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves media items to other apps, read only. Subclasses set the stores in onCreate and choose
 * the orders.
 * <ul>
 * <li>content://authority/media lists every item, content://authority/media?tag=id a tag's
 * items, newest first unless order=asc is given;</li>
 * <li>content://authority/media/id opens an item's image, downloaded first if it is only in the
 * cloud.</li>
 * </ul>
 */
public abstract class MediaItemContentProvider extends ContentProvider {
    /**
     * Column names of the returned cursor. _id is the row's position in that cursor, not a key of
     * the item.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_OBJECT_ID = "object_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_MIME_TYPE = "mime_type";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_DATE_CREATED = "date_created";
    /**
     * addRow fills values in this exact order, so the two must change together.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_OBJECT_ID, COLUMN_NAME, COLUMN_MIME_TYPE, COLUMN_WIDTH,
            COLUMN_HEIGHT, COLUMN_DATE_CREATED};
    private static final String MEDIA = "media";

    protected MediaItemDao mediaItemDao;
    protected TagDao tagDao;
    protected DiskStore diskStore;
    protected NetworkStore networkStore;
    protected GalleryDBConnectionManager galleryDBConnectionManager;

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded. The stores stay null here until a
        // subclass sets them.
        return true;
    }

    protected abstract SortOrder getDescendingOrder();

    protected abstract SortOrder getAscendingOrder();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final List<String> segments = uri.getPathSegments();
        // Any path that does not start with media yields a null cursor instead of an empty one.
        if (segments.isEmpty() || !MEDIA.equals(segments.get(0))) {
            return null;
        }
        final MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The second segment is taken as the object ID and any later segments are ignored. An
        // unknown or unparsable ID gives an empty cursor, not null, because addRow skips a null
        // item.
        if (segments.size() > 1) {
            addRow(cursor, 0, findItem(segments.get(1)));
            return cursor;
        }
        // Any order value other than exactly asc, including none or ASC, selects the descending
        // order.
        final SortOrder order = "asc".equals(uri.getQueryParameter("order")) ? getAscendingOrder() : getDescendingOrder();
        final String tagId = uri.getQueryParameter("tag");
        final List<MediaItem> mediaItems;
        if (tagId != null) {
            final Tag tag = tagDao.getTagById(ObjectID.parseString(tagId));
            // An unknown tag yields an empty cursor rather than falling back to every item.
            if (tag == null) {
                return cursor;
            }
            mediaItems = mediaItemDao.getItemsByTag(tag, order).getMediaItems();
        } else {
            mediaItems = mediaItemDao.getAllItems(order).getMediaItems();
        }
        // _id counts from 0 in list order. For example, the newest item gets 0 under descending
        // order but the last number under asc, so _id is not stable across queries.
        int row = 0;
        for (MediaItem mediaItem : mediaItems) {
            addRow(cursor, row++, mediaItem);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, int row, MediaItem mediaItem) {
        // A null item adds no row. This is how a missing single item becomes an empty cursor.
        if (mediaItem != null) {
            cursor.addRow(new Object[] {row, mediaItem.getObjectId().toString(), mediaItem.getName(),
                    mediaItem.getMIMEType(), mediaItem.getWidth(), mediaItem.getHeight(), mediaItem.getDateCreatedMs()});
        }
    }

    private MediaItem findItem(String objectId) {
        try {
            return mediaItemDao.getItemById(ObjectID.parseString(objectId));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        // Only the exact media/id form has a type. Lists report null, as does an unknown item.
        if (segments.size() == 2 && MEDIA.equals(segments.get(0))) {
            final MediaItem mediaItem = findItem(segments.get(1));
            return mediaItem == null ? null : mediaItem.getMIMEType();
        }
        return null;
    }

    /**
     * Blocks while a cloud item downloads.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final List<String> segments = uri.getPathSegments();
        // Uses the same path rule as getType. The mode argument is ignored and the file is always
        // opened read only.
        final MediaItem mediaItem = segments.size() == 2 && MEDIA.equals(segments.get(0)) ? findItem(segments.get(1)) : null;
        if (mediaItem == null) {
            throw new FileNotFoundException("No item for " + uri);
        }
        File file = diskStore.getOriginal(mediaItem);
        if (!file.exists()) {
            // When the original is not on disk, the image is fetched at the item's own width and
            // height, with the asset type derived from the item's type.
            file = MediaItemShareStore.getImageFile(diskStore, networkStore, mediaItem, mediaItem.getWidth(),
                    mediaItem.getHeight(), Asset.AssetType.getAssetType(mediaItem.getType()));
            if (file == null) {
                throw new FileNotFoundException("No image of " + uri);
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // All three write methods throw instead of returning 0 or null, so a caller that tries to
        // write gets an exception.
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
