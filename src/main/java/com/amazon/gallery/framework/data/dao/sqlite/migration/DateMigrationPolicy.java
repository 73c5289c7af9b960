/*
 * Rewrites the stored dates of local media items from the Android MediaStore, images first and
 * then videos. Each MediaStore row is matched to a MediaItem by its _ID, and its taken, added and
 * modified dates are copied over. The local fields are then saved, and if the item has an uploaded
 * copy the two are merged through the DAO. Rows with no _ID column or no matching MediaItem are
 * skipped. The cursor is closed whether or not the loop finishes.
 */
package com.amazon.gallery.framework.data.dao.sqlite.migration;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;

public class DateMigrationPolicy implements MigrationPolicy {

    private static final String TAG = DateMigrationPolicy.class.getName();

    private static final Uri IMAGE_MEDIA_STORE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_MEDIA_STORE_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private static final String[] IMAGE_COLUMN_PROJECTION = new String[] {
            BaseColumns._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED
    };

    private static final String[] VIDEO_COLUMN_PROJECTION = new String[] {
            BaseColumns._ID,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
    };

    private final Context context;
    private final MediaItemDao mediaItemDao;

    public DateMigrationPolicy(Context context, MediaItemDao mediaItemDao) {
        this.context = context;
        this.mediaItemDao = mediaItemDao;
    }

    @Override
    public final void execute() {
        migrateByMediaStore(IMAGE_MEDIA_STORE_URI, IMAGE_COLUMN_PROJECTION);
        migrateByMediaStore(VIDEO_MEDIA_STORE_URI, VIDEO_COLUMN_PROJECTION);
    }

    private void migrateByMediaStore(Uri uri, String[] projection) {
        // No selection, arguments or sort order are given, so every row of the collection is
        // visited.
        Cursor cursor = context.getContentResolver().query(uri, projection,
                null, null, null);

        // The content resolver can return null instead of a cursor. In that case this media type
        // is skipped and execute still goes on to the next one.
        if (cursor == null) {
            GLogger.e(TAG, "Failed to open cursor for %s", uri);
            return;
        }

        try {
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(BaseColumns._ID);
                if (index == -1) {
                    continue;
                }

                long id = cursor.getLong(index);

                // The MediaStore _ID becomes the second part of the ObjectID used to look up the
                // local item.
                MediaItem item = mediaItemDao.getItemById(new ObjectID(0L, id));
                if (item == null) {
                    GLogger.e(TAG, "No MediaItem found while it is in MediaStore, id is %d", id);
                    continue;
                }

                // The image column constants are also used for the video cursor, since they are
                // the same MediaStore column names as those in the video projection.
                // getColumnIndex gives -1 for any column the cursor lacks.
                int dateCreatedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                int dateModifiedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);

                if (dateCreatedIndex != -1) {
                    // DATE_TAKEN is already in milliseconds, so the same value goes unscaled into
                    // both the local and the UTC creation date.
                    long dateCreatedMs = cursor.getLong(dateCreatedIndex);
                    item.setDateCreatedMs(dateCreatedMs);
                    item.setDateCreatedUTCMs(dateCreatedMs);
                }

                // date_added and date_modified are stored in seconds
                if (dateAddedIndex != -1) {
                    // For example, a stored 1,400,000,000 seconds becomes 1,400,000,000,000 ms.
                    // The multiply is done in long arithmetic.
                    long dateAddedMs = cursor.getLong(dateAddedIndex) * 1000;
                    item.setDateAddedMs(dateAddedMs);
                }

                if (dateModifiedIndex != -1) {
                    long dateModifiedMs = cursor.getLong(dateModifiedIndex) * 1000;
                    item.setDateModifiedMs(dateModifiedMs);
                }

                // The local dates are saved whether or not an uploaded copy exists.
                mediaItemDao.saveLocalFields(item);

                // merge with the uploaded copy of this item, if there is one
                ObjectID uploadedObjectId = item.getUploadedObjectId();
                if (uploadedObjectId != null) {
                    MediaItem uploadedItem = mediaItemDao.getItemById(uploadedObjectId);
                    if (uploadedItem != null) {
                        mediaItemDao.mergeDuplicateItems(item, uploadedItem);
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }
}
