package com.amazon.photos.local;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.provider.BitmapHelper;

import java.io.File;

/**
 * A class which allows a photo to be added to the MediaStore
 */

public class MediaStoreHelper {
    /**
     * Adds a photo to the MediaStore.
     * @param context A context
     * @param file The photo to add to the MediaStore
     * @param displayName The name that should be added as DISPLAY_NAME
     * @param width The width of the photo
     * @param height The height of the photo
     * @param dateCreated The date the picture was created (in milliseconds)
     * @param mime the MIME type of the photo
     * @param orientation the orientation of the photo from 0-360
     * @param broadcastIfCurrentAlbum if true, do a broadcast if the photo belongs to the current album
     * @param forceBroadcastUpdate if true, force a broadcast to the system
     */
    public static Uri addImageToMediaStore(final Context context,
            final File file,
            final String displayName,
            final int width,
            final int height,
            final long dateCreated,
            final String mime,
            final int orientation,
            final boolean broadcastIfCurrentAlbum,
            boolean forceBroadcastUpdate) {

        // The existing row is looked up by absolute path to choose between update and insert. Both
        // this projection and the later one include BUCKET_ID, which is read afterwards.
        final String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_ID
        };

        final String selection = MediaStore.Images.ImageColumns.DATA + " = ? ";
        final String[] selectionArgs = new String[] { file.getAbsolutePath() };

        Cursor imageCursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, selectionArgs, null);

        // DATE_MODIFIED takes the given creation date, not the file's own time. DATE_ADDED is the
        // current time. Both are stored in seconds.
        final long now = dateCreated / 1000;
        long dateModified = now;
        final long dateAdded = System.currentTimeMillis() / 1000;

        // Create values for the file
        final ContentValues images = new ContentValues();
        images.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
        images.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        images.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateCreated);
        images.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateModified);
        images.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateAdded);
        images.put(MediaStore.Images.ImageColumns.MIME_TYPE, mime);
        images.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        images.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        images.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        images.put(MediaStore.Images.ImageColumns.WIDTH, width);
        images.put(MediaStore.Images.ImageColumns.HEIGHT, height);

        Uri uri;

        // if existing file, update. otherwise create.
        if (imageCursor.getCount() != 0 && imageCursor.moveToFirst()) {
            final int idColumn = imageCursor
                    .getColumnIndex(MediaStore.Images.ImageColumns._ID);
            final long id = imageCursor.getLong(idColumn);
            // The update uses the same path selection, so every row with this path is rewritten.
            context.getContentResolver()
                    .update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            images, MediaStore.Images.ImageColumns.DATA + " = ? ",
                            new String[] { file.getAbsolutePath() });

            uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        } else {

            // The URI from insert is returned as the provider gives it.
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);

            // Reload the cursor for the newly inserted row
            imageCursor.close();
            final String[] bucket_id_projection = new String[] {
                    MediaStore.Images.ImageColumns.BUCKET_ID
            };

            final String bucket_select = MediaStore.Images.ImageColumns.DATA + " = ? ";
            final String[] select_args = new String[] { file.getAbsolutePath() };

            imageCursor = context.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            bucket_id_projection, bucket_select, select_args, null);
        }

        // Grab bucket ID
        long bucketID = 0;
        boolean bucketIdExists = false;
        if (imageCursor.getCount() != 0 && imageCursor.moveToFirst()) {
            final int bucketColumn = imageCursor
                    .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
            bucketID = imageCursor.getLong(bucketColumn);
            bucketIdExists = true;
        }
        imageCursor.close();

        // The broadcast is forced only when a bucket was found and the current album's ID equals
        // (0, bucketID). With no state manager, or one not yet initialized, only the caller's flag
        // decides.
        if (bucketIdExists && broadcastIfCurrentAlbum) {
            // if the current album is the same album that we are adding a photo to, do a broadcast
            final StateManager stateManager = GlobalScope.getInstance().createStateManager();
            if (stateManager != null && stateManager.isInitialized()) {
                final Album currentAlbum = stateManager.getCurrentAlbum();
                if (currentAlbum != null && currentAlbum.getId().equals(new ObjectID(0, bucketID))) {
                    forceBroadcastUpdate = true;
                }
            }
        }

        if (forceBroadcastUpdate) {
            ExternalMediaChangeReceiver.refreshDeviceState();
        }

        return uri;
    }

    /**
     * Add an Image to the MediaStore
     * @param context A context
     * @param file The image that should be added to the MediaStore
     * @param broadcastIfCurrentAlbum if true, do a broadcast if the photo belongs to the current album
     * @param forceBroadcastUpdate if true, force a broadcast to the system
     */
    public static Uri addImageToMediaStore(final Context context,
            final File file,
            final boolean broadcastIfCurrentAlbum,
            final boolean forceBroadcastUpdate) {

        // The file must have a parent directory, because its name becomes the display name. Size
        // and MIME type come from the decoded bounds, the date is now, and orientation is 0.
        final String displayName = file.getParentFile().getName();
        final BitmapFactory.Options options = BitmapHelper.getDimensions(file);
        return addImageToMediaStore(context, file, displayName,
                options.outWidth, options.outHeight, System.currentTimeMillis(), options.outMimeType, 0,
                broadcastIfCurrentAlbum,
                forceBroadcastUpdate);
    }
}
