/*
 * Stores per user which albums were put on the carousel and when. Each user's rows live in a
 * SQLite file whose name comes from the hex of the user string's hash. Every method is
 * synchronized on the instance, so onAccountChanged cannot close the helper while a read or write
 * is using it.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The albums that were put on the launcher's carousel, each with the time it was put there, kept
 * per user in a database of its own.
 */
public class CMSDB {

    /**
     * A change of version drops the table in onUpgrade, which loses every recorded album.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "RECENT_ALBUMS";
    private static final String COLUMN_ID = "CMS_ID";
    private static final String COLUMN_DATE = "DATE_ADDED";

    private final Context context;
    private SQLiteOpenHelper helper;

    /**
     * The user must not be null, because its hashCode names the file. KindleCMSClient passes "-"
     * when there is no account.
     */
    public CMSDB(Context context, String user) {
        this.context = context;
        this.helper = createHelper(user);
    }

    private SQLiteOpenHelper createHelper(String user) {
        return new SQLiteOpenHelper(context, "cms_" + Integer.toHexString(user.hashCode()) + ".db", null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_DATE + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    /**
     * Switches to the database of the user.
     */
    public final synchronized void onAccountChanged(String user) {
        // Closes the old user's database before opening the new one, so at most one helper is
        // open.
        helper.close();
        helper = createHelper(user);
    }

    /**
     * Records that the album was put on the carousel now.
     */
    public final synchronized void addAlbumToRecentAlbumsTable(CMSObjectID cmsObjectID) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, cmsObjectID.toString());
        values.put(COLUMN_DATE, System.currentTimeMillis());
        // The id is the primary key, so adding an album that is already recorded replaces its row
        // and moves it to the front with the current time.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public final synchronized void deleteAlbumInRecentAlbumsTable(String cmsId) {
        helper.getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[] {cmsId});
    }

    /**
     * The albums most recently put on the carousel, the latest first, at most limit, each with the
     * time it was put there.
     */
    public final synchronized Map<CMSObjectID, Date> getAlbumsInRecentAlbumsTable(int limit) {
        // A LinkedHashMap keeps the cursor's newest-first order. Ids are read back with parse, the
        // reverse of the toString used when storing.
        Map<CMSObjectID, Date> albums = new LinkedHashMap<CMSObjectID, Date>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {COLUMN_ID, COLUMN_DATE}, null, null,
                null, null, COLUMN_DATE + " DESC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                albums.put(CMSObjectID.parse(cursor.getString(0)), new Date(cursor.getLong(1)));
            }
        } finally {
            cursor.close();
        }
        return albums;
    }
}
