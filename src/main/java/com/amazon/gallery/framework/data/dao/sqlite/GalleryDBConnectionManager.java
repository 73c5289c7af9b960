/*
 * Wraps an SQLiteOpenHelper for gallery.db at DATABASE_VERSION. A fresh install runs the CREATE
 * statements. An upgrade from OLDEST_UPGRADABLE_VERSION or newer applies the ALTER statements for
 * each version passed and records the old version, while an older schema is dropped and rebuilt
 * empty. The next handle request, under the instance lock, hands the recorded version to the
 * registered DBMigrator once.
 */
package com.amazon.gallery.framework.data.dao.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.gallery.foundation.utils.log.GLogger;

/**
 * Opens the gallery database, creating or upgrading its schema, and hands out read-only and
 * writable handles on it. After an upgrade, the first handle asked for runs the data migration
 * of the {@link DBMigrator} before it is returned.
 */
public class GalleryDBConnectionManager {

    private static final String TAG = GalleryDBConnectionManager.class.getName();

    /**
     * Raising this needs a new row in UPGRADES and in the migrator's policies, because both are
     * indexed by version minus OLDEST_UPGRADABLE_VERSION.
     */
    public static final int DATABASE_VERSION = 40;

    /**
     * The oldest schema an upgrade keeps the data of; an older one is dropped and made anew.
     */
    static final int OLDEST_UPGRADABLE_VERSION = 37;

    /**
     * Every statement uses IF NOT EXISTS because onUpgrade runs them all again after altering or
     * dropping tables. Existing tables are left alone, and any missing table is created.
     */
    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS media_item (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " object_id_msb INTEGER NOT NULL, object_id_lsb INTEGER NOT NULL, local_id INTEGER,"
            + " type TEXT NOT NULL, group_type TEXT NOT NULL DEFAULT 'NONE', name TEXT, mime_type TEXT,"
            + " local_path TEXT, width INTEGER NOT NULL DEFAULT 0, height INTEGER NOT NULL DEFAULT 0,"
            + " orientation INTEGER NOT NULL DEFAULT 0, duration INTEGER NOT NULL DEFAULT 0,"
            + " asset_hash INTEGER NOT NULL DEFAULT 0, date_created INTEGER NOT NULL DEFAULT 0,"
            + " date_created_utc INTEGER NOT NULL DEFAULT 0, date_added INTEGER NOT NULL DEFAULT 0,"
            + " date_modified INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL DEFAULT 0,"
            + " sync_state TEXT NOT NULL DEFAULT 'NONE', properties INTEGER NOT NULL DEFAULT 0,"
            + " UNIQUE (object_id_msb, object_id_lsb))",
        "CREATE TABLE IF NOT EXISTS tag (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " object_id_msb INTEGER NOT NULL, object_id_lsb INTEGER NOT NULL, type TEXT NOT NULL,"
            + " label TEXT, local_path TEXT, cover_id_msb INTEGER, cover_id_lsb INTEGER,"
            + " custom_cover_id_msb INTEGER, custom_cover_id_lsb INTEGER,"
            + " date_created INTEGER NOT NULL DEFAULT 0, sort_date INTEGER NOT NULL DEFAULT 0,"
            + " has_sort_date INTEGER NOT NULL DEFAULT 0, timestamp INTEGER NOT NULL DEFAULT 0,"
            + " properties INTEGER NOT NULL DEFAULT 0, database_version INTEGER NOT NULL DEFAULT 0,"
            + " tag_sync_version INTEGER NOT NULL DEFAULT 0,"
            + " media_items_sync_version INTEGER NOT NULL DEFAULT 0, revision INTEGER NOT NULL DEFAULT 0,"
            + " UNIQUE (object_id_msb, object_id_lsb))",
        "CREATE TABLE IF NOT EXISTS media_item_tag (media_item_id INTEGER NOT NULL, tag_id INTEGER NOT NULL,"
            + " PRIMARY KEY (media_item_id, tag_id))",
        "CREATE TABLE IF NOT EXISTS media_item_metadata (media_item_id INTEGER NOT NULL, key TEXT NOT NULL,"
            + " value TEXT, PRIMARY KEY (media_item_id, key))",
        "CREATE TABLE IF NOT EXISTS frame (media_item_id INTEGER NOT NULL, local_path TEXT NOT NULL,"
            + " frame_number INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS sort_type (id TEXT PRIMARY KEY, sort_type TEXT NOT NULL)"
    };

    /**
     * The columns each version added, from OLDEST_UPGRADABLE_VERSION + 1 on.
     */
    private static final String[][] UPGRADES = {
        {"ALTER TABLE media_item ADD COLUMN date_created_utc INTEGER NOT NULL DEFAULT 0"},
        {"ALTER TABLE tag ADD COLUMN sort_date INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE tag ADD COLUMN has_sort_date INTEGER NOT NULL DEFAULT 0"},
        {"ALTER TABLE tag ADD COLUMN database_version INTEGER NOT NULL DEFAULT 0"}
    };

    private final SQLiteOpenHelper openHelper;
    private DBMigrator dbMigrator;
    /**
     * The version onUpgrade started from, or -1 when no migration is pending. It is only set
     * during getWritableDatabase and read and cleared in getReadWriteDatabase, both under the
     * instance lock.
     */
    private int upgradedFromVersion = -1;

    public GalleryDBConnectionManager(Context context) {
        // The helper does nothing on disk until the first getWritableDatabase call, which is when
        // onCreate or onUpgrade runs.
        openHelper = new SQLiteOpenHelper(context, "gallery.db", null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL(table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                GLogger.i(TAG, "Upgrading the gallery database from version %d", oldVersion);
                // Below the oldest upgradable version the tables are dropped and
                // upgradedFromVersion stays -1, so no migration runs and the data starts empty.
                if (oldVersion < OLDEST_UPGRADABLE_VERSION) {
                    for (String table : new String[] {"media_item", "tag", "media_item_tag", "media_item_metadata",
                        "frame", "sort_type"}) {
                        db.execSQL("DROP TABLE IF EXISTS " + table);
                    }
                } else {
                    // Example: from 38 to 40 this applies UPGRADES[1] (the two tag sort columns)
                    // and then UPGRADES[2] (database_version).
                    for (int version = oldVersion; version < newVersion; version++) {
                        for (String sql : UPGRADES[version - OLDEST_UPGRADABLE_VERSION]) {
                            db.execSQL(sql);
                        }
                    }
                    // Recorded only on the ALTER path, because only there is old data left to
                    // migrate.
                    upgradedFromVersion = oldVersion;
                }
                // Runs after either branch, so dropped tables come back and tables that survived
                // are left untouched.
                onCreate(db);
            }
        };
    }

    /**
     * Gives the migrator that runs once the database was upgraded.
     */
    public final synchronized void setDBMigrator(DBMigrator dbMigrator) {
        // Synchronized with getReadWriteDatabase, so a pending migration is either run by the next
        // request or left for it, never lost.
        this.dbMigrator = dbMigrator;
    }

    /**
     * Returns the writable handle typed as read-only, so read paths also trigger a pending
     * migration.
     */
    public final synchronized ReadOnlySQLiteDatabase getReadOnlyDatabase() {
        return getReadWriteDatabase();
    }

    public final synchronized ReadWriteSQLiteDatabase getReadWriteDatabase() {
        ReadWriteSQLiteDatabase database = new ReadWriteSQLiteDatabase(openHelper.getWritableDatabase());
        // upgradedFromVersion is set by onUpgrade inside the getWritableDatabase call above, so
        // this check must follow it. Without a migrator the pending version is kept for a later
        // call.
        if (upgradedFromVersion >= 0 && dbMigrator != null) {
            int fromVersion = upgradedFromVersion;
            // Cleared before migrating, so a handle request made during the migration does not
            // start it again. Such a request re-enters this lock on the same thread.
            upgradedFromVersion = -1;
            dbMigrator.migrate(fromVersion);
        }
        return database;
    }
}
