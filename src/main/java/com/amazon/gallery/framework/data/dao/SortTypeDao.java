/*
 * Stores one row per view in the sort_type table, keeping the enum constant's name as text.
 */
package com.amazon.gallery.framework.data.dao;

import android.database.Cursor;

import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;

/**
 * Keeps the sort type the user picked for each view, keyed by the view's name ("all", "video",
 * "camera_roll" or a tag id).
 */
public class SortTypeDao {

    /**
     * The sort type of a view the user never sorted.
     */
    static final MediaItemSortType DEFAULT_SORT_TYPE = MediaItemSortType.DATE_TAKEN_DESC;

    private final GalleryDBConnectionManager dbConnectionManager;

    public SortTypeDao(GalleryDBConnectionManager dbConnectionManager) {
        this.dbConnectionManager = dbConnectionManager;
    }

    public MediaItemSortType getSortTypeById(String id) {
        Cursor cursor = dbConnectionManager.getReadOnlyDatabase().query("sort_type", new String[] {"sort_type"},
                "id = ?", new String[] {id}, null);
        try {
            // A view with no row gets DEFAULT_SORT_TYPE. A stored name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            return cursor.moveToFirst() ? MediaItemSortType.valueOf(cursor.getString(0)) : DEFAULT_SORT_TYPE;
        } finally {
            // Closed in finally so that the cursor is released even when valueOf throws.
            cursor.close();
        }
    }

    public void saveSortTypeById(String id, MediaItemSortType sortType) {
        // Writes the constant's name, which getSortTypeById turns back with valueOf. Saving again
        // replaces the view's row when id is the table's key.
        dbConnectionManager.getReadWriteDatabase().execSQL(
                "INSERT OR REPLACE INTO sort_type (id, sort_type) VALUES (?, ?)", new Object[] {id, sortType.name()});
    }
}
