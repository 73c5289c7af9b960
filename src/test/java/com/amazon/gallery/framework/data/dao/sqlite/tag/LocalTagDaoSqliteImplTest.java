/*
 * Tests the SQLite tag DAO on a fresh Robolectric database. It covers how properties of one group
 * replace each other on a tag. It also covers how a tag sync round, begun with
 * updateTagSyncRevision and ended with cleanupOldTags, marks a changed cloud tag as needing its
 * items synced and deletes a tag it did not save. Another test shows that round keeping both
 * albums when only a folder and one re-saved album are saved in it. Last comes the path-prefix
 * query for local folders.
 */
package com.amazon.gallery.framework.data.dao.sqlite.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.tag.TagTagTypeObserver;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalTagDaoSqliteImplTest {

    private LocalTagDaoSqliteImpl tagDao;

    @Before
    public void setUp() {
        tagDao = new LocalTagDaoSqliteImpl(new GalleryDBConnectionManager(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPropertySetClearsTheOthersOfItsGroup() {
        // UPLOADED replaces UPLOADING, which is in the same group, while CLOUD, in another group,
        // stays.
        Tag tag = tagDao.create(TagType.ALBUM);
        tag.setProperty(TagProperty.CLOUD);
        tag.setProperty(TagProperty.UPLOADING);
        tag.setProperty(TagProperty.UPLOADED);
        assertTrue(tag.hasProperty(TagProperty.UPLOADED) && tag.hasProperty(TagProperty.CLOUD));
        assertFalse(tag.hasProperty(TagProperty.UPLOADING));

        // NO_UPLOAD_STATE clears UPLOADED and does not show as a property itself.
        tag.setProperty(TagProperty.NO_UPLOAD_STATE);
        assertFalse(tag.hasProperty(TagProperty.UPLOADED) || tag.hasProperty(TagProperty.NO_UPLOAD_STATE));
        assertTrue(tag.hasProperty(TagProperty.CLOUD));
    }

    @Test
    public void aCloudTagChangedInTheCloudNeedsItsItemsSyncedAndOneNotSavedByATagSyncGoes() {
        // One change list per ALBUM notification.
        final List<ChangeList<Tag>> albumChanges = new ArrayList<ChangeList<Tag>>();
        tagDao.registerObserver(new TagTagTypeObserver() {
            @Override
            public void onTagsChanged(TagType tagType, ChangeList<Tag> changeList) {
                albumChanges.add(changeList);
            }
        }, TagType.ALBUM);
        Tag kept = cloudTag(1);
        Tag dropped = cloudTag(2);
        // Two saves and the two updates below give one notification in all.
        tagDao.save(kept, true);
        tagDao.save(dropped, false);
        // Setting each tag's media_items_sync_version to its own sync version marks its items as
        // synced, so the unsynchronized list starts empty.
        tagDao.update("media_items_sync_version", kept.getTagSyncVersion(), ((TagSqliteImpl) kept).getId());
        tagDao.update("media_items_sync_version", dropped.getTagSyncVersion(), ((TagSqliteImpl) dropped).getId());
        assertTrue(tagDao.getUnSynchronizedTagIds().isEmpty());
        assertEquals(1, albumChanges.size());

        // Starts a new tag sync round; cleanupOldTags acts on what is saved from here on.
        tagDao.updateTagSyncRevision();
        // A new object with kept's id and a later timestamp, 2000 instead of 1000; saving it
        // updates the stored tag.
        Tag listed = cloudTag(1);
        listed.setTimestampMs(2000);
        tagDao.save(listed, false);
        tagDao.cleanupOldTags();

        // kept changed, so it needs its items synced again. dropped was not saved in this round,
        // so it is deleted and reported as removed in the second change list.
        assertEquals(Collections.singletonList(kept.getObjectId()), tagDao.getUnSynchronizedTagIds());
        assertNull(tagDao.getTagById(dropped.getObjectId()));
        assertEquals(Collections.singleton(dropped),
                albumChanges.get(1).getChangeListForType(ChangeList.ChangeType.REMOVED));
    }

    @Test
    public void aStoredTagOfAnotherTypeSavedDuringATagSyncKeepsTheTagsOfItsType() {
        Tag sorted = cloudTag(1);
        Tag other = cloudTag(2);
        tagDao.save(sorted, false);
        tagDao.save(other, false);

        tagDao.updateTagSyncRevision();
        // During the round only a FOLDER tag and one stored album, read back and re-saved with a
        // new sort date, are saved.
        Tag folder = tagDao.create(TagType.FOLDER);
        folder.setObjectId(new ObjectID(2, 1));
        folder.setProperty(TagProperty.CLOUD);
        tagDao.save(folder, false);
        Tag stored = tagDao.getTagById(sorted.getObjectId());
        stored.setSortDateMs(3000);
        tagDao.save(stored, false);
        tagDao.cleanupOldTags();

        // Both albums remain, including other, which this round never saved.
        assertEquals(2, tagDao.getTagsByType(TagType.ALBUM).size());
    }

    @Test
    public void aPathPrefixMatchesTheFolderAndTheFoldersBelowItOnly() {
        // The paths are the folder, a subfolder, a sibling that only shares leading characters,
        // and a name with an underscore, which SQL LIKE takes as any one character.
        for (String path : new String[] {"/sdcard/Pics", "/sdcard/Pics/2019", "/sdcard/Pics2", "/sdcard/Pi_s"}) {
            Tag tag = tagDao.create(TagType.LOCAL_FOLDER);
            tag.setObjectId(new ObjectID(0, path.hashCode()));
            tag.setLocalPath(path);
            tag.setLabel(path);
            tagDao.save(tag, false);
        }

        // The prefix matches the folder itself and "/sdcard/Pics/2019" but not "/sdcard/Pics2".
        assertEquals(2, tagDao.getTagsByPathPrefix(TagType.LOCAL_FOLDER, "/sdcard/Pics").size());
        // The underscore is matched as written, so "/sdcard/Pics" is not found.
        assertEquals(1, tagDao.getTagsByPathPrefix(TagType.LOCAL_FOLDER, "/sdcard/Pi_s").size());
    }

    /**
     * Makes an unsaved ALBUM with id (1, id), CLOUD and timestamp 1000. Calls with the same id
     * refer to the same stored tag.
     */
    private Tag cloudTag(long id) {
        Tag tag = tagDao.create(TagType.ALBUM);
        tag.setObjectId(new ObjectID(1, id));
        tag.setProperty(TagProperty.CLOUD);
        tag.setTimestampMs(1000);
        return tag;
    }
}
