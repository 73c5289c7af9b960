/*
 * Runs data-level steps after a schema upgrade. The constructor builds one row of policies per
 * target version and registers itself with the connection manager. The manager later calls migrate
 * with the version the schema started from. Every row from that version on then runs in order, on
 * the caller's thread, while the manager holds its lock.
 */
package com.amazon.gallery.framework.data.dao.sqlite;

import android.content.Context;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.migration.AutoSaveCameraMigrationPolicy;
import com.amazon.gallery.framework.data.dao.sqlite.migration.DateMigrationPolicy;
import com.amazon.gallery.framework.data.dao.sqlite.migration.MigrationPolicy;
import com.amazon.gallery.framework.data.dao.sqlite.migration.SortDateMigrationPolicy;
import com.amazon.gallery.framework.data.dao.sqlite.migration.VideoDateCreatedMigrationPolicy;
import com.amazon.gallery.framework.data.dao.tag.TagDao;

/**
 * Brings the data of an upgraded database up to date: each schema version's migration policies
 * run, oldest first, for every version the database passed. Built once the DAOs exist, it hands
 * itself to the connection manager, which runs it after an upgrade.
 */
public class DBMigrator {

    private static final String TAG = DBMigrator.class.getName();

    /**
     * Indexed by version minus OLDEST_UPGRADABLE_VERSION, so it needs one row for each version
     * from OLDEST_UPGRADABLE_VERSION to DATABASE_VERSION - 1. With 37 and 40 that is three rows.
     */
    private final MigrationPolicy[][] policies;

    public DBMigrator(Context context, GalleryDBConnectionManager dbConnectionManager, MediaItemDao mediaItemDao,
                      TagDao tagDao) {
        // policies[i] bring the data to version OLDEST_UPGRADABLE_VERSION + 1 + i
        policies = new MigrationPolicy[][] {
            {new DateMigrationPolicy(context, mediaItemDao)},
            {new VideoDateCreatedMigrationPolicy(mediaItemDao, tagDao), new SortDateMigrationPolicy(mediaItemDao, tagDao)},
            {new AutoSaveCameraMigrationPolicy(tagDao)}
        };
        // Until this runs, the manager keeps any pending upgrade version and hands it over on the
        // next handle request.
        dbConnectionManager.setDBMigrator(this);
    }

    final void migrate(int fromVersion) {
        for (int version = fromVersion; version < GalleryDBConnectionManager.DATABASE_VERSION; version++) {
            GLogger.i(TAG, "Migrating the gallery data to version %d", version + 1);
            // Example: from 38 this runs row 1 (the video date and sort date policies) and then
            // row 2, logging versions 39 and 40. Policies within a row run in array order.
            for (MigrationPolicy policy : policies[version - GalleryDBConnectionManager.OLDEST_UPGRADABLE_VERSION]) {
                policy.execute();
            }
        }
    }
}
