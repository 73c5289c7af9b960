/*
 * Serves album and photo metadata straight from Android's MediaStore images table. Each image
 * bucket becomes a LocalAlbum under a single synthetic root, and each image row becomes a
 * LocalPhoto; both are keyed by the MediaStore id held in the low bits of an ObjectID. Reads run
 * content-resolver queries and skip rows whose file is missing on disk. getAsset turns a
 * LocalPhoto into a bitmap, either decoded from the file or taken from the MediaStore thumbnail
 * store. Deletes and the album rename change MediaStore rows and the filesystem, then report the
 * change to observers through ChangeList notifications.
 */
package com.amazon.photos.local;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.layout.LayoutSort;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.ImageSize;
import com.amazon.photos.service.sync.ChangeList;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to access local media metadata. Currently it reads from MediaStore to get album and
 * photo metadata.
 */
public class LocalMetadataDB extends MetadataDB {
    private static final String TAG = "LocalMetadataDB";

    /**
     * Content URI of the MediaStore object table, which also holds directory rows;
     * updateAlbumMetadata rewrites a folder's path there after renaming it on disk.
     */
    private static final String URI_MTP_OBJECT = "content://media/external/object";

    // Root album is assigned the name of sdcard.
    public static final String ROOT_ALBUM_NAME = "sdcard";
    /**
     * Root album id is not assigned in this application. It is created internally. Using this long
     * value for internal comparison.
     */
    public static final long ROOT_ALBUM_ID = ObjectID.getRoot().getLeastSignificantBits();
    /** Reference to the EXTERNAL media content URI. */
    public static final Uri MEDIASTORE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /** A reference to the MediaStore Thumbnail URI. */
    public static final Uri MEDIASTORE_THUMBNAIL_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

    /**
     * Column names shared by the photo queries, so width and height are projected and read under
     * the same key.
     */
    public static final String MEDIASTORE_HEIGHT_COL = MediaStore.Images.Media.HEIGHT;
    public static final String MEDIASTORE_WIDTH_COL = MediaStore.Images.Media.WIDTH;

    private final Context context;

    public LocalMetadataDB(Context ctx) {
        super();
        this.context = ctx;
    }

    @Override
    @NonNull
    public Album getRootAlbum() {
        // A new root album is built on each call, always with the sentinel id and the fixed name.
        return new LocalAlbum(context, ROOT_ALBUM_ID, ROOT_ALBUM_NAME);
    }

    @Override
    @CheckForNull
    public Album getAlbum(@NonNull ObjectID id) {
        Album returnedAlbum;
        // The root has no MediaStore row, so it is answered without a query.
        if (id.equals(ObjectID.getRoot())) {
            returnedAlbum = getRootAlbum();
        } else {
            String[] projection = {MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
            String selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
            String[] selectArgs = {Long.toString(id.getLeastSignificantBits())};

            final Cursor cursor =
                    context.getContentResolver().query(MEDIASTORE_URI, projection, selection, selectArgs, null);
            // A null cursor means the query could not run, and the root album is returned in place
            // of the requested one. An empty result instead yields null.
            if (cursor != null) {
                // Only the first row is needed for the bucket name.
                cursor.moveToFirst();
                int bucketNameId = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                returnedAlbum = null;
                if (!cursor.isAfterLast()) {
                    String name = cursor.getString(bucketNameId);
                    returnedAlbum = new LocalAlbum(context, id.getLeastSignificantBits(), name);
                }
                cursor.close();
            } else {
                Log.e(TAG, "Could not find Local Album " + id + " in DB. Returning just the root album");
                returnedAlbum = getRootAlbum();
            }
        }
        return returnedAlbum;
    }

    /**
     * Logs the row count and walks from the current position to the end, then rewinds to the first
     * row so the caller can read the cursor from the start.
     */
    private void debugPhotoCursor(@NonNull Cursor cursor) {
        Log.d(TAG, "Cursor Size: " + cursor.getCount());
        while (!cursor.isAfterLast()) {
            int bucketIdColIdx = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            Log.d(TAG, "Bucket Id : " + bucketIdColIdx);
            cursor.moveToNext();
        }
        cursor.moveToFirst();
    }

    @Override
    @CheckForNull
    public Photo getPhoto(@NonNull ObjectID id) {
        Photo photo = null;

        String[] projection = {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MEDIASTORE_WIDTH_COL,
                MEDIASTORE_HEIGHT_COL
        };
        // Matches on the MediaStore _ID, so at most one row is expected.
        String selection = MediaStore.Images.Media._ID + " = ?";
        String[] selectionArgs = {Long.toString(id.getLeastSignificantBits())};
        final Cursor cursor =
                context.getContentResolver().query(MEDIASTORE_URI, projection, selection, selectionArgs, null);
        int widthColumnIndex = cursor.getColumnIndexOrThrow(MEDIASTORE_WIDTH_COL);
        int heightColumnIndex = cursor.getColumnIndexOrThrow(MEDIASTORE_HEIGHT_COL);
        int imageDataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        int orientationColumnIndex =
                cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);

        // With no matching row the method returns null.
        if (cursor != null && cursor.moveToFirst()) {
            final int width = cursor.getInt(widthColumnIndex);
            final int height = cursor.getInt(heightColumnIndex);
            final int orientation = cursor.getInt(orientationColumnIndex);
            final String mediaData = cursor.getString(imageDataIndex);
            photo = new LocalPhoto(id.getLeastSignificantBits(), width, height, orientation, mediaData);
        }
        cursor.close();
        return photo;
    }

    @Override
    @NonNull
    public Album createAlbum(@NonNull ObjectID parentAlbumId, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onAccountChanged() {
        // do nothing
    }

    @Override
    @NonNull
    public List<Photo> getAlbumPhotos(@NonNull ObjectID albumId) {
        long startTime = System.currentTimeMillis();

        List<Photo> photosList = new ArrayList<>();
        // The root holds only buckets, never photos directly, so it always yields an empty list.
        if (!albumId.equals(ObjectID.getRoot())) {
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MEDIASTORE_WIDTH_COL,
                    MEDIASTORE_HEIGHT_COL,
            };
            String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            String[] selectionArgs = {Long.toString(albumId.getLeastSignificantBits())};
            // Ascending DATE_TAKEN puts the earliest-taken photo first, the same order LocalAlbum
            // uses to pick its cover.
            String sort = MediaStore.Images.Media.DATE_TAKEN;
            final Cursor cursor =
                    context.getContentResolver()
                            .query(MEDIASTORE_URI, projection, selection, selectionArgs, sort);

            // An empty bucket returns early with the empty list after closing the cursor.
            if (!cursor.moveToFirst()) {
                cursor.close();
                Log.d(
                        TAG,
                        "getPhotos() returned an empty list in %s ms",
                        System.currentTimeMillis() - startTime);
                return photosList;
            }

            int id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int data_id = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int width = cursor.getColumnIndex(MEDIASTORE_WIDTH_COL);
            int height = cursor.getColumnIndex(MEDIASTORE_HEIGHT_COL);
            int orientationColumnIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);

            while (!cursor.isAfterLast()) {
                String data = cursor.getString(data_id);
                // Rows whose file is gone from disk are skipped; the cursor must still advance
                // here or the loop would never end.
                if (!new File(data).exists()) {
                    cursor.moveToNext();
                    continue;
                }
                long mediaId = cursor.getLong(id);
                int mediaWidth = cursor.getInt(width);
                int mediaHeight = cursor.getInt(height);
                int mediaOrientation = cursor.getInt(orientationColumnIndex);

                Photo photo = new LocalPhoto(mediaId, mediaWidth, mediaHeight, mediaOrientation, data);
                photosList.add(photo);
                cursor.moveToNext();
            }

            cursor.close();
            Log.d(
                    TAG,
                    "getPhotos() returned "
                            + photosList.size()
                            + " photos in "
                            + (System.currentTimeMillis() - startTime)
                            + " ms");
        }
        return photosList;
    }

    @Override
    @NonNull
    public List<Album> getSubAlbums(@NonNull ObjectID parentAlbumId) {
        // Call getSubAlbums with default sort order.
        return getSubAlbums(parentAlbumId, LayoutSort.NAME_ASC);
    }

    @Override
    @NonNull
    public List<Album> getSubAlbums(@NonNull ObjectID parentAlbumId, @NonNull LayoutSort sort) {
        long startTime = System.currentTimeMillis();

        String sortOrder = null;
        // NAME_ASC sorts bucket names case-insensitively, so "camera" comes before "Downloads",
        // whereas a plain sort would put "Downloads" first. DATE_DESC sorts rows by DATE_MODIFIED,
        // newest first. Any other LayoutSort leaves the order null, so the provider's default
        // order applies.
        switch(sort) {
            case NAME_ASC:
                sortOrder = "UPPER(" + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + ") asc";
                break;
            case DATE_DESC:
                sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";
                break;
        }

        List<Album> albumsList = new ArrayList<>();
        // Only Children of Sdcard are albums
        if (parentAlbumId.equals(ObjectID.getRoot())) {
            String[] projection = {
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            };
            // The provider wraps the selection in parentheses, so this text closes them after an
            // always-true 1 and reopens them around 2. The result reads roughly as WHERE (1) GROUP
            // BY 1,(2): rows are grouped by bucket id and bucket name, giving one row per bucket
            // instead of one per image.
            String selection = "1) GROUP BY 1,(2";
            final Cursor cursor =
                    context.getContentResolver().query(MEDIASTORE_URI, projection, selection, null, sortOrder);

            // A null cursor gives an empty list rather than an error.
            if (cursor == null) {
                return albumsList;
            }

            cursor.moveToFirst();
            int bucketIdColIdx = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameId = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            while (!cursor.isAfterLast()) {
                long bucketId = cursor.getLong(bucketIdColIdx);
                String bucketName = cursor.getString(bucketNameId);
                Album album = new LocalAlbum(context, bucketId, bucketName);
                albumsList.add(album);
                cursor.moveToNext();
            }
            cursor.close();
        }
        Log.d(
                TAG,
                "getSubAlbums() returned "
                        + albumsList.size()
                        + " albums in "
                        + (System.currentTimeMillis() - startTime)
                        + " ms");
        return albumsList;
    }

    @CheckForNull
    public LocalAlbum getAlbum(String localAlbumPath) {
        String[] projection = {
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        // LIKE with a trailing % matches every image whose path starts with the given text, so
        // files in nested folders match too. Ordering by bucket id with LIMIT 1 keeps the lowest
        // bucket id among all matches.
        String selection = MediaStore.MediaColumns.DATA + " LIKE ?";
        String[] selectionArgs = {localAlbumPath + "%"};
        String sortOrder = MediaStore.Images.Media.BUCKET_ID + " LIMIT 1";
        final Cursor cursor =
                context.getContentResolver().query(MEDIASTORE_URI, projection, selection, selectionArgs, sortOrder);

        LocalAlbum result = null;
        // The result is null when the query fails or nothing matches; the finally block closes the
        // cursor whether or not a row was read.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int bucketIdCol = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int bucketDisplayNameCol =
                            cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    long displayID = cursor.getLong(bucketIdCol);
                    String name = cursor.getString(bucketDisplayNameCol);
                    result = new LocalAlbum(context, displayID, name);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    @CheckForNull
    public LocalPhoto getPhoto(String localPhotoPath) {
        LocalPhoto result = null;
        Log.d(TAG, "getPhoto: " + localPhotoPath);
        String[] projection = {
                MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        // Exact path match on the DATA column.
        String selection = MediaStore.MediaColumns.DATA + " = ? ";
        String[] selectionArgs = {localPhotoPath};
        Cursor cursor =
                context.getContentResolver().query(MEDIASTORE_URI, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int bucketIdCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            long displayID = cursor.getLong(bucketIdCol);
            cursor.close();
            // Only the _ID is read; width, height and orientation are left at zero.
            result = new LocalPhoto(displayID, 0, 0, 0, localPhotoPath);
        } else {
            cursor.close();
        }

        return result;
    }

    @CheckForNull
    @Override
    public BitmapHelper.TrackedBitmap getAsset(@NonNull Photo metadata, @NonNull ImageSize size)
            throws BitmapHelper.TrackedBitmapOutOfMemory {
        // Only a LocalPhoto carries a file path, so any other Photo type yields null.
        if (!(metadata instanceof LocalPhoto)) {
            return null;
        }
        LocalPhoto photo = (LocalPhoto) metadata;

        final File photoFile = photo.getFullPhoto();
        // The bounding size is passed as both width and height, so the choice is made against a
        // square box.
        LocalImageSize localSize =
                getImageSize(size.getBoundingSize(), size.getBoundingSize());
        Log.d(
                TAG,
                "Requested ImageSize "
                        + localSize
                        + " ImageSize passed: "
                        + size
                        + " Photo Width: "
                        + photo.getWidth()
                        + " Height: "
                        + photo.getHeight());
        BitmapHelper.TrackedBitmap bitmap;
        final BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
        // FULL decodes the original file scaled to the requested bounds. MICRO and MINI fetch the
        // MediaStore thumbnail of that kind by image id, using purgeable ARGB_8888 decode options.
        if (localSize == LocalImageSize.FULL) {
            bitmap = bitmapHelper.decodeWithinBounds(photoFile, size);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap =
                    GlobalScope.getInstance()
                            .createBitmapHelper()
                            .getMediaStoreThumbnail(
                                    context.getContentResolver(),
                                    photo.getId().getLeastSignificantBits(),
                                    localSize,
                                    opts);
        }
        return bitmap;
    }

    @NonNull
    private LocalImageSize getImageSize(int width, int height) {
        // Picks the smallest thumbnail kind whose dimensions cover the request on both axes: MICRO
        // if it is at least as large as the box, else MINI, else FULL. Any request larger than
        // MINI therefore falls back to decoding the full file.
        if (LocalImageSize.MICRO.width >= width && LocalImageSize.MICRO.height >= height)
            return LocalImageSize.MICRO;
        else if (LocalImageSize.MINI.width >= width && LocalImageSize.MINI.height >= height)
            return LocalImageSize.MINI;
        return LocalImageSize.FULL;
    }

    @Override
    public void deleteAlbumMetadata(@NonNull Album metadata) {
        final ObjectID id = metadata.getId();
        final ContentResolver cr = this.context.getContentResolver();

        File localMediaDir = null;
        // Use the DATA column to retrieve only the local file directory for this album.
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        String selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
        String[] selectArgs = {Long.toString(id.getLeastSignificantBits())};
        // One row is enough to learn the folder from its file path; LIMIT is appended to the ORDER
        // BY because query takes no separate limit argument.
        String sortLimit = MediaStore.Images.Media.BUCKET_ID + " LIMIT 1";
        final Cursor cursor =
                cr.query(LocalMetadataDB.MEDIASTORE_URI, projection, selection, selectArgs, sortLimit);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    String filePath = cursor.getString(0);
                    localMediaDir = new File(filePath).getParentFile();
                }
            } finally {
                cursor.close();
            }
        }

        // Removes every MediaStore row in the bucket, using the same selection as the lookup
        // above. The folder had to be found first, because its rows are gone afterwards.
        int deleted =
                cr.delete(MEDIASTORE_URI, selection, selectArgs);

        // The folder is removed only when it still exists as a directory and lists no entries.
        if (localMediaDir != null
                && localMediaDir.isDirectory()
                && localMediaDir.listFiles().length == 0) {
            localMediaDir.delete();
        }

        Log.i(TAG, "Deleted " + deleted + " files from media database");
        // Tell UI albums are deleted
        notifyObservers(metadata, ChangeList.ChangeType.REMOVED);
    }

    @Override
    public void deletePhotoMetadata(@NonNull ObjectID parentAlbumId, Photo... photos) {
        // Each photo's row is deleted and the parent bucket recounted, so the album is removed as
        // soon as its last image goes.
        for (Photo metadata : photos) {
            ObjectID id = metadata.getId();
            final ContentResolver cr = this.context.getContentResolver();
            String whereVal = MediaStore.Images.Media._ID + " = ? ";
            String[] whereValArgs = {Long.toString(id.getLeastSignificantBits())};
            cr.delete(MEDIASTORE_URI, whereVal, whereValArgs);

            // Deleting the album if need be
            String[] numItemsInAlbumProj = {"COUNT(*)"};
            String whereClause = MediaStore.Images.Media.BUCKET_ID + " = ?";
            String[] whereClauseArgs = {Long.toString(parentAlbumId.getLeastSignificantBits())};
            final Cursor numPhotosInAlbumCursor =
                    cr.query(LocalMetadataDB.MEDIASTORE_URI, numItemsInAlbumProj, whereClause,
                            whereClauseArgs, null);

            // If the count cannot be read, the method returns at once: remaining photos are not
            // deleted and no UPDATED change is sent.
            if (numPhotosInAlbumCursor == null || !numPhotosInAlbumCursor.moveToFirst()) {
                if (numPhotosInAlbumCursor != null) {
                    numPhotosInAlbumCursor.close();
                }
                return; // can't perform operation
            }
            int count = numPhotosInAlbumCursor.getInt(0);
            numPhotosInAlbumCursor.close();

            if (count <= 0) {
                // deleteAlbumMetadata reads only the id for its queries, so a placeholder album
                // with an empty name is built; observers receive that same object in the REMOVED
                // notice.
                deleteAlbumMetadata(new LocalAlbum(context, parentAlbumId.getLeastSignificantBits(), ""));
            }

        }

        // Observers get a single UPDATED entry for the parent album after the loop, not one per
        // photo.
        ChangeList changeList = new ChangeList(DataSource.LOCAL);
        changeList.add(parentAlbumId, ChangeList.ChangeType.UPDATED);
        notifyObservers(changeList);
    }

    @Override
    public boolean updateAlbumMetadata(@NonNull Album metadata) {
        boolean result = false;
        ObjectID id = metadata.getId();
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media.BUCKET_ID + " = ? ";
        String[] selectionArgs = {Long.toString(id.getLeastSignificantBits())};
        final Cursor cursor =
                this.context.getContentResolver()
                        .query(MEDIASTORE_URI, projection, selection, selectionArgs, null);

        // A bucket with no rows has no folder to rename, so false is returned.
        if (!cursor.moveToFirst()) {
            Log.w(TAG, "updateAlbum for id " + id + " returned null");
            cursor.close();
            return result;
        }

        int imageDataColIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String imageData = cursor.getString(imageDataColIdx);
        // The album folder is the parent of the first image's file, and the new folder is a
        // sibling named after the album's current name.
        final File originalAlbum = new File(imageData).getParentFile();
        final File newAlbum = new File(originalAlbum.getParent(), metadata.getName());

        boolean renamed = false;
        // An existing target blocks the rename. A failed rename leaves MediaStore untouched and
        // returns false.
        if (!newAlbum.exists()) {
            renamed = originalAlbum.renameTo(newAlbum);
        }

        if (!renamed) {
            cursor.close();
            return result;
        }

        // After the on-disk rename, the folder's row in the object table is matched by its old
        // absolute path and pointed at the new path, through a provider client for the MediaStore
        // authority.
        Uri uri = Uri.parse(URI_MTP_OBJECT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, newAlbum.getAbsolutePath());
        String where = MediaStore.Images.Media.DATA + "=?";

        ContentProviderClient content =
                this.context
                        .getContentResolver()
                        .acquireContentProviderClient(MediaStore.AUTHORITY);

        int rows = 0;
        try {
            rows = content.update(uri, values, where, new String[]{originalAlbum.getAbsolutePath()});
            // The album is looked up again by its new path to learn its id, which can differ from
            // the old one. Observers then see the old id removed and the new one added.
            if (rows > 0) {
                final Album newLocalAlbum = getAlbum(newAlbum.getAbsolutePath());
                if (newLocalAlbum != null) {
                    notifyOnUpdate(id, newLocalAlbum.getId());
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException in MediaProvider update");
        } finally {
            cursor.close();
            content.release();
        }
        Log.d("Media", "Rows Updated: " + rows);

        // True only when the provider reported at least one updated row; a RemoteException leaves
        // rows at 0.
        return (rows > 0);
    }

    /**
     * Sends one ChangeList for the local data source, with the old id as REMOVED followed by the
     * new id as ADDED.
     */
    private void notifyOnUpdate(ObjectID oldMetadataID, ObjectID newMetadataID) {
        // Notify observer of delete and add to update UI
        final ChangeList list = new ChangeList(DataSource.LOCAL);
        list.add(oldMetadataID, ChangeList.ChangeType.REMOVED);
        list.add(newMetadataID, ChangeList.ChangeType.ADDED);
        this.notifyObservers(list);
    }
}
