/*
 * Serves image and video rows to content queries against the media store authority in Robolectric
 * tests. install registers the provider; add and remove edit the in-memory row list; query returns
 * the rows whose kind matches the URI, with the columns it names; delete removes by the id at the
 * end of the URI.
 */
package com.amazon.gallery.framework.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the device's media store provider: it answers queries for its image and video
 * rows, whatever the selection, with the columns asked for.
 */
public final class FakeMediaStore extends ContentProvider {

    /**
     * Each row maps column names to values, plus a private "video" key that query filters on; rows
     * keep insertion order.
     */
    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Adds a row: an image when duration is null, else a video. Dates are in seconds but the taken
     * date, which is in milliseconds. The bucket is the folder's. Returns the row's columns.
     */
    public Map<String, Object> add(long id, String path, long takenMs, long modifiedS, long bucket, Long duration) {
        Map<String, Object> row = new HashMap<String, Object>();
        // Everything before the last '/': for "/sdcard/DCIM/Camera/a.jpg" the folder is
        // "/sdcard/DCIM/Camera", the display name "a.jpg" and the bucket name "Camera".
        String folder = path.substring(0, path.lastIndexOf('/'));
        // Not a media store column; it records the row's kind for query.
        row.put("video", duration != null);
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
        row.put(MediaStore.MediaColumns.MIME_TYPE, duration != null ? "video/mp4" : "image/jpeg");
        // Dimensions, size and orientation are the same for every row.
        row.put(MediaStore.MediaColumns.WIDTH, 640);
        row.put(MediaStore.MediaColumns.HEIGHT, 480);
        row.put(MediaStore.MediaColumns.SIZE, 1000L);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenMs);
        // The added date is always the modified date.
        row.put(MediaStore.MediaColumns.DATE_ADDED, modifiedS);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedS);
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucket);
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.substring(folder.lastIndexOf('/') + 1));
        row.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);
        row.put(MediaStore.Video.VideoColumns.DURATION, duration);
        rows.add(row);
        return row;
    }

    public void remove(long id) {
        for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext();) {
            // The long id is boxed to Long to match the stored value, and every row with that id
            // is removed.
            if (it.next().get(MediaStore.MediaColumns._ID).equals(id)) {
                it.remove();
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A "video" path segment selects video rows, any other URI the image rows; the selection,
        // its arguments and the sort order are not used.
        boolean video = uri.getPathSegments().contains("video");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            if (row.get("video").equals(video)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Columns a row lacks come back null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = rows.size();
        // The last path segment is taken as the id; the return is the number of rows removed, 0
        // when none match.
        remove(Long.parseLong(uri.getLastPathSegment()));
        return before - rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
