/*
 * Keeps, in a SQLite database of one file per user, which albums were put on the launcher's
 * carousel and when, and returns the most recent ones. The helper opens the current user's file;
 * onAccountChanged closes it and opens another, and every method is synchronized so no call uses a
 * helper while it is being swapped.
 */
package com.amazon.photos.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.photos.Log;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums that were put on the launcher's carousel, each with the time it was last put there,
 * kept per user in a database of its own.
 */
public class CMSDB {

    private static final String TAG = "CMSDB";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "CAROUSEL_ALBUMS";
    private static final String COLUMN_ID = "CMS_ID";
    private static final String COLUMN_TIME = "ADDED_TIME";

    @NonNull
    private final Context context;
    @NonNull
    private SQLiteOpenHelper helper;

    public CMSDB(@NonNull final Context context, @NonNull final String user) {
        this.context = context;
        this.helper = createHelper(user);
    }

    private SQLiteOpenHelper createHelper(final String user) {
        // The file name comes from the user string's hash in hex, so the same user always reopens
        // the same file.
        return new SQLiteOpenHelper(context, "cms_" + Integer.toHexString(user.hashCode()) + ".db", null, DB_VERSION) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_TIME + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
                // A version change drops the table and every recorded album, and starts empty.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * Switches to the database of the new user.
     */
    public synchronized void onAccountChanged(@NonNull final String user) {
        helper.close();
        helper = createHelper(user);
    }

    /**
     * Records that the album was put on the carousel now.
     */
    public synchronized void addAlbumToCarouselTable(@NonNull final CMSObjectID id) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id.toString());
        values.put(COLUMN_TIME, System.currentTimeMillis());
        // With conflict replace, adding an album already in the table overwrites its row, so its
        // time moves to now and it rises to the front of the carousel list.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Puts the new album in the old one's place, keeping its time.
     */
    public synchronized void replaceAlbumInCarouselTable(@NonNull final CMSObjectID oldId, @NonNull final CMSObjectID newId) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ID, newId.toString());
        // If oldId has no row nothing changes; if newId already has a row, that row gives way to
        // the renamed one, which keeps oldId's time.
        helper.getWritableDatabase().updateWithOnConflict(TABLE, values, COLUMN_ID + " = ?",
                new String[] {oldId.toString()}, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the albums most recently put on the carousel, the latest first, at most limit.
     */
    @NonNull
    public synchronized List<CMSObjectID> getAlbumsInCarousel(final int limit) {
        final List<CMSObjectID> ids = new ArrayList<>();
        // Ordering by added time descending with the limit means that, for a limit of 3 over five
        // rows, the three latest come back.
        final Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {COLUMN_ID}, null, null, null, null,
                COLUMN_TIME + " DESC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                try {
                    ids.add(CMSObjectID.parse(cursor.getString(0)));
                } catch (final IllegalArgumentException e) {
                    // A row that cannot be read back as an id is logged and skipped, so fewer than
                    // limit ids may come back.
                    Log.w(TAG, "Skipping unreadable carousel id %s", cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return ids;
    }
}
