/*
 * Inserts rows into the media store's image and video tables for files the app wrote, filling the
 * shared columns from the file itself and from the caller's values, and rewrites stored paths when
 * a folder moves. updateMediaStorePath and getTagIdByPath both walk the image table and then the
 * video table through query, which picks the rows whose path lies under a folder by an escaped
 * LIKE prefix. The add methods use the Context passed to them, while the other methods use the one
 * given to the constructor.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.amazon.gallery.framework.model.ObjectID;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes to the device's media store: adds files the app made, and follows a renamed folder.
 */
public class MediaStoreHelper {

    /**
     * Images are walked before videos, so in getTagIdByPath a video row's value replaces an image
     * row's value for the same folder path.
     */
    private static final Uri[] CONTENT_URIS = {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    };

    private final Context context;

    public MediaStoreHelper(Context context) {
        this.context = context;
    }

    /**
     * Adds an image file; the date is in milliseconds. Returns its media store uri, or null.
     */
    public Uri addImageToMediaStore(Context context, File file, String displayName, int width, int height,
                                    long dateTaken, String mimeType, int orientation) {
        // The shared columns are filled first, then the image-only orientation column is added.
        ContentValues values = values(file, displayName, width, height, dateTaken, mimeType);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Adds a video file; the date and duration are in milliseconds. Returns its media store uri,
     * or null.
     */
    public Uri addVideoToMediaStore(Context context, File file, String displayName, int width, int height,
                                    long dateTaken, String mimeType, long duration) {
        ContentValues values = values(file, displayName, width, height, dateTaken, mimeType);
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Moves the rows of the files in a folder, and in the folders below it, to the folder's new
     * path.
     */
    public void updateMediaStorePath(String oldPath, String newPath) {
        ContentResolver resolver = context.getContentResolver();
        for (Uri uri : CONTENT_URIS) {
            // The cursor holds _ID at index 0 and DATA at index 1, as query sets its projection.
            Cursor cursor = query(uri, oldPath, MediaStore.MediaColumns._ID);
            // ContentResolver.query can return null; that table is then skipped and the other one
            // is still updated.
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    // The part after the old prefix is kept: old "/sdcard/A", new "/sdcard/B" and
                    // row "/sdcard/A/x/1.jpg" give substring(9) = "/x/1.jpg", so the new path is
                    // "/sdcard/B/x/1.jpg". This relies on query matching only paths that start
                    // with oldPath plus "/".
                    values.put(MediaStore.MediaColumns.DATA, newPath + cursor.getString(1).substring(oldPath.length()));
                    // Each row is updated through its own id uri, so there is one update call per
                    // matched file.
                    resolver.update(ContentUris.withAppendedId(uri, cursor.getLong(0)), values, null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The tag id of each folder, at or below the path, that holds files: by the folder's path.
     */
    public Map<String, ObjectID> getTagIdByPath(String path) {
        Map<String, ObjectID> tagIds = new HashMap<String, ObjectID>();
        for (Uri uri : CONTENT_URIS) {
            // Index 0 holds BUCKET_ID and index 1 holds DATA.
            Cursor cursor = query(uri, path, MediaStore.Images.ImageColumns.BUCKET_ID);
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    // The key is the file's parent folder, so files directly in path are keyed by
                    // path itself and files in subfolders by their subfolder. The ObjectID has a
                    // high part of 0 and the bucket id as its low part; later rows for the same
                    // folder overwrite earlier ones.
                    tagIds.put(new File(cursor.getString(1)).getParent(), new ObjectID(0L, cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return tagIds;
    }

    /**
     * The rows of the files under the folder: the column, then the path.
     */
    private Cursor query(Uri uri, String folder, String column) {
        // The backslash is escaped first, so the backslashes added for % and _ are not doubled.
        // The trailing "/%" matches only paths inside the folder, not a sibling such as "/a/bc"
        // for "/a/b"; for example "/a/my_dir" becomes "/a/my\_dir/%".
        String like = folder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
        // The projection is the given column followed by DATA, which is why callers read indexes 0
        // and 1.
        return context.getContentResolver().query(uri, new String[] {column, MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'", new String[] {like}, null);
    }

    private static ContentValues values(File file, String displayName, int width, int height, long dateTaken,
                                        String mimeType) {
        ContentValues values = new ContentValues();
        // TITLE is the file name with its extension, while DISPLAY_NAME is whatever the caller
        // passes.
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        // DATE_ADDED and DATE_MODIFIED are stored in seconds, hence the division: 1,500 ms becomes
        // 1. DATE_TAKEN above stays in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // The absolute path stored here is what query and updateMediaStorePath later match
        // against.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        return values;
    }
}
