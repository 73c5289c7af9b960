/*
 * Checks that a database left at schema version 37 is upgraded and its dates filled in from the
 * media store. The test writes the old tables and rows by hand and puts the same two files in the
 * fake media store. It then builds the connection manager, the DAOs and DBMigrator in that order
 * and reads the photo, video and folder tag back through the DAOs.
 */
package com.amazon.gallery.framework.data.dao.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.framework.data.FakeMediaStore;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.LocalMediaItemDaoSqliteImpl;
import com.amazon.gallery.framework.data.dao.sqlite.tag.LocalTagDaoSqliteImpl;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DBMigratorTest {

    private static final long TAKEN = 1500000000000L;
    /**
     * Saved so tearDown can restore the default zone the test replaces.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void aVersion37DatabaseIsUpgradedAndItsDataMigrated() {
        // A fixed zone makes applyCurrentTimeZone give the same value on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore mediaStore = FakeMediaStore.install();
        // Ids, paths and bucket 11 match the old rows below, whose date columns are all 0, so the
        // asserted dates can only come from these media store rows.
        mediaStore.add(1, "/sdcard/DCIM/Camera/a.jpg", TAKEN, 1600000000L, 11, null);
        mediaStore.add(2, "/sdcard/DCIM/Camera/b.mp4", TAKEN + 1000, 1600000100L, 11, 5000L);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("gallery.db"), null);
        old.execSQL("CREATE TABLE media_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, object_id_msb INTEGER NOT NULL,"
                + " object_id_lsb INTEGER NOT NULL, local_id INTEGER, type TEXT NOT NULL, group_type TEXT NOT NULL,"
                + " name TEXT, mime_type TEXT, local_path TEXT, width INTEGER, height INTEGER, orientation INTEGER,"
                + " duration INTEGER, asset_hash INTEGER, date_created INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, timestamp INTEGER, sync_state TEXT, properties INTEGER)");
        old.execSQL("CREATE TABLE tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, object_id_msb INTEGER NOT NULL,"
                + " object_id_lsb INTEGER NOT NULL, type TEXT NOT NULL, label TEXT, local_path TEXT, cover_id_msb INTEGER,"
                + " cover_id_lsb INTEGER, custom_cover_id_msb INTEGER, custom_cover_id_lsb INTEGER, date_created INTEGER,"
                + " timestamp INTEGER, properties INTEGER, tag_sync_version INTEGER, media_items_sync_version INTEGER,"
                + " revision INTEGER)");
        old.execSQL("CREATE TABLE media_item_tag (media_item_id INTEGER, tag_id INTEGER)");
        old.execSQL("INSERT INTO media_item VALUES (1, 0, 1, 1, 'PHOTO', 'NONE', 'a.jpg', 'image/jpeg',"
                + " '/sdcard/DCIM/Camera/a.jpg', 640, 480, 0, 0, 0, 0, 0, 0, 0, 'NONE', 3)");
        old.execSQL("INSERT INTO media_item VALUES (2, 0, 2, 2, 'VIDEO', 'NONE', 'b.mp4', 'video/mp4',"
                + " '/sdcard/DCIM/Camera/b.mp4', 640, 480, 0, 5000, 0, 0, 0, 0, 0, 'NONE', 3)");
        // The tag's object id (0, 11) matches the bucket, its cover id is the photo's (0, 1), and
        // its properties set one bit per TagProperty ordinal, here LOCAL and CAMERA.
        old.execSQL("INSERT INTO tag VALUES (1, 0, 11, 'LOCAL_FOLDER', 'Camera', '/sdcard/DCIM/Camera', 0, 1,"
                + " NULL, NULL, 0, 0, " + ((1 << TagProperty.LOCAL.ordinal()) | (1 << TagProperty.CAMERA.ordinal()))
                + ", 0, 0, 0)");
        // Links both items to the folder tag.
        old.execSQL("INSERT INTO media_item_tag VALUES (1, 1), (2, 1)");
        old.setVersion(37);
        old.close();

        GalleryDBConnectionManager db = new GalleryDBConnectionManager(context);
        LocalTagDaoSqliteImpl tagDao = new LocalTagDaoSqliteImpl(db);
        LocalMediaItemDaoSqliteImpl mediaItemDao = new LocalMediaItemDaoSqliteImpl(db, tagDao);
        // The constructor alone does the migration; the instance is not kept.
        new DBMigrator(context, db, mediaItemDao, tagDao);

        MediaItem photo = mediaItemDao.getItemById(new ObjectID(0, 1));
        assertEquals(TAKEN, photo.getDateCreatedMs());
        // The media store's modified seconds, 1600000000, times 1000.
        assertEquals(1600000000000L, photo.getDateModifiedMs());
        MediaItem video = mediaItemDao.getItemById(new ObjectID(0, 2));
        assertEquals(TAKEN + 1000, video.getDateCreatedUTCMs());
        // The video's UTC value is the media store's taken time, and its local value is that time
        // moved into the default zone.
        assertEquals(DateUtils.applyCurrentTimeZone(TAKEN + 1000), video.getDateCreatedMs());
        Tag camera = tagDao.getTagById(new ObjectID(0, 11));
        assertTrue(camera.hasSortDate());
        // The sort date equals the photo's taken time, the earlier of the folder's two items.
        assertEquals(TAKEN, camera.getSortDateMs());
        assertTrue(camera.hasProperty(TagProperty.AUTO_SAVE));
    }
}
