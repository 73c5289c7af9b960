/*
 * Tests the SQLite media item DAO on a Robolectric database together with the tag DAO it is built
 * on. setUp saves one cloud album and registers two observers. One collects a change list for
 * every change to items; the other collects the album each time its items change. Helpers make
 * cloud items with random ids tagged with that album, and a device copy with id (0, 7) that is
 * merged with a cloud item. The tests cover saving, lookup, sort order, counting, orphan cleanup,
 * merging a device item with its cloud copy in both orders, and filtering by type and data source.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.filter.DataSource;
import com.amazon.gallery.framework.data.dao.filter.DataSourceFilter;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.data.dao.filter.MediaTypeFilter;
import com.amazon.gallery.framework.data.dao.mediaitem.AllMediaItemsObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTagObserver;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.tag.LocalTagDaoSqliteImpl;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaItemDaoSqliteImplTest {

    private LocalTagDaoSqliteImpl tagDao;
    /**
     * Built on the same connection manager as tagDao, so tags saved through one are seen by the
     * other.
     */
    private LocalMediaItemDaoSqliteImpl dao;
    /**
     * The cloud album that every cloudItem is tagged with; its own observer shows when its items
     * change.
     */
    private Tag album;
    /**
     * One entry per notification, in order; the tests read the first and the last.
     */
    private final List<ChangeList<MediaItem>> allChanges = new ArrayList<ChangeList<MediaItem>>();
    private final List<Tag> albumChanges = new ArrayList<Tag>();

    @Before
    public void setUp() {
        // Robolectric gives each test a new application, so each test starts from an empty
        // database.
        GalleryDBConnectionManager db = new GalleryDBConnectionManager(RuntimeEnvironment.getApplication());
        tagDao = new LocalTagDaoSqliteImpl(db);
        dao = new LocalMediaItemDaoSqliteImpl(db, tagDao);
        album = tagDao.create(TagType.ALBUM);
        // The album gets a cloud id and the CLOUD property before it is saved, and items then
        // refer to it.
        album.setObjectId(cloudId());
        album.setProperty(TagProperty.CLOUD);
        tagDao.save(album, false);
        dao.registerAllItemsObserver(new AllMediaItemsObserver() {
            @Override
            public void onMediaItemCollectionChanged(ChangeList<MediaItem> changeList) {
                allChanges.add(changeList);
            }
        });
        dao.registerObserverByTag(new MediaTagObserver() {
            @Override
            public void onMediaItemCollectionChanged(Tag tag) {
                albumChanges.add(tag);
            }
        }, album);
    }

    @Test
    public void itemsAreSavedFoundSortedCountedAndDeletedWithObserversTold() {
        MediaItem old = cloudItem(MediaType.PHOTO, "old", 1000);
        MediaItem video = cloudItem(MediaType.VIDEO, "video", 3000);
        MediaItem recent = cloudItem(MediaType.PHOTO, "recent", 2000);
        // All three items are saved in one call. The first change list lists all three as added,
        // and the album observer hears a single change for the whole batch.
        dao.saveCloudFields(Arrays.asList(old, video, recent), true);

        assertEquals(3, allChanges.get(0).getChangeListForType(ChangeList.ChangeType.ADDED).size());
        assertEquals(Collections.singletonList(album), albumChanges);
        MediaItem found = dao.getItemById(video.getObjectId());
        assertEquals("video", found.getName());
        assertEquals(Collections.singleton(album), found.getTags());
        // The default order is newest first by created time: 3000, 2000, 1000 gives video, recent,
        // old.
        assertEquals(Arrays.asList(video, recent, old), dao.getItemsByTag(album).getMediaItems());
        // DATE_TAKEN_ASC orders by the created times set in cloudItem, so the order is reversed.
        assertEquals(Arrays.asList(old, recent, video),
                dao.getItemsByTag(album, MediaItemSortType.DATE_TAKEN_ASC.getSortOrder()).getMediaItems());
        // Only the video is of type VIDEO.
        assertEquals(Collections.singletonList(video),
                dao.getItemsByMediaType(MediaType.VIDEO, null, MediaItemSortType.NAME_ASC.getSortOrder()).getMediaItems());
        // Counts cloud items per type: two photos and one video.
        Map<MediaType, Integer> counts = dao.getCloudCountByType();
        assertEquals(2, (int) counts.get(MediaType.PHOTO));
        assertEquals(1, (int) counts.get(MediaType.VIDEO));

        // With the album taken off and saved, old has no tag left, so cleanUpOrphanedMediaItems
        // deletes it.
        old.getTags().remove(album);
        dao.saveCloudFields(old, false);
        dao.cleanUpOrphanedMediaItems();

        assertNull(dao.getItemById(old.getObjectId()));
        // The last notification reports old, and only old, as removed.
        ChangeList<MediaItem> last = allChanges.get(allChanges.size() - 1);
        assertEquals(Collections.singleton(old), last.getChangeListForType(ChangeList.ChangeType.REMOVED));
        assertEquals(2, dao.getAllItems().getMediaItems().size());
    }

    @Test
    public void aDeviceItemMergedWithItsCloudCopyIsOneItemFoundByEitherId() {
        // The cloud copy and the device copy are first saved as separate items, then merged.
        MediaItem cloud = cloudItem(MediaType.PHOTO, "a.jpg", 1000);
        mergeDeviceCopy(cloud);

        // The device id (0, 7) still finds the merged item. Both its object id and its uploaded id
        // are the cloud one.
        MediaItem merged = dao.getItemById(new ObjectID(0, 7));
        assertEquals(cloud.getObjectId(), merged.getObjectId());
        assertEquals(cloud.getObjectId(), merged.getUploadedObjectId());
        // The path comes from the device copy and the tag from the cloud copy, so the merge keeps
        // the fields of both.
        assertEquals("/sdcard/a.jpg", merged.getLocalPath());
        assertEquals(Collections.singleton(album), merged.getTags());
        // One item is left, not two.
        assertEquals(1, dao.getAllItems().getMediaItems().size());

        // Clearing the local fields leaves a cloud-only item, with no path and no LOCAL property.
        dao.deleteLocalFields(merged, true);

        MediaItem cloudOnly = dao.getItemById(cloud.getObjectId());
        assertNull(cloudOnly.getLocalPath());
        assertTrue(!cloudOnly.hasProperty(CommonMediaProperty.LOCAL));
    }

    /** Clearing the local fields of the device item after its merge keeps the cloud item. */
    @Test
    public void clearingTheMergedDeviceItemsLocalFieldsKeepsTheCloudItem() {
        MediaItem cloud = cloudItem(MediaType.PHOTO, "a.jpg", 1000);
        // local is the same object that was passed to mergeDuplicateItems, not one read back after
        // the merge.
        MediaItem local = mergeDeviceCopy(cloud);

        dao.deleteLocalFields(local, true);

        MediaItem cloudOnly = dao.getItemById(cloud.getObjectId());
        // The cloud item is still there and keeps its album tag.
        assertNotNull(cloudOnly);
        assertNull(cloudOnly.getLocalPath());
        assertEquals(Collections.singleton(album), cloudOnly.getTags());
    }

    /** A sync can store an upload's cloud copy before the upload saves the id it was given. */
    @Test
    public void anUploadSavingTheIdASyncStoredMeanwhileMergesWithThatCopy() {
        // First the device item is saved under device id (0, 7) with LOCAL.
        MediaItem local = dao.create(MediaType.PHOTO, GroupType.NONE);
        local.setObjectId(new ObjectID(0, 7));
        local.setLocalPath("/sdcard/a.jpg");
        local.getProperties().add(CommonMediaProperty.LOCAL);
        dao.saveMergedFields(local, false);
        // Then the cloud copy is saved on its own, so two separate items exist.
        MediaItem cloud = cloudItem(MediaType.PHOTO, "a.jpg", 1000);
        dao.saveCloudFields(cloud, false);

        // The device item now takes the cloud id and the SYNCED state, and its cloud fields are
        // saved. The count below shows it joins the stored cloud copy and does not add a third
        // item.
        local.setObjectId(cloud.getObjectId());
        local.setSyncState(SyncState.SYNCED);
        dao.saveCloudFields(local, false);

        // The joined item has the device path and the cloud album tag.
        MediaItem merged = dao.getItemById(cloud.getObjectId());
        assertEquals("/sdcard/a.jpg", merged.getLocalPath());
        assertEquals(Collections.singleton(album), merged.getTags());
        assertEquals(1, dao.getAllItems().getMediaItems().size());
    }

    @Test
    public void filtersKeepTheTypeAndSourceAsked() {
        MediaItem cloud = cloudItem(MediaType.PHOTO, "cloud", 1000);
        // The device video has only an id and LOCAL. Both items are saved in one saveMergedFields
        // call.
        MediaItem local = dao.create(MediaType.VIDEO, GroupType.NONE);
        local.setObjectId(new ObjectID(0, 9));
        local.getProperties().add(CommonMediaProperty.LOCAL);
        dao.saveMergedFields(Arrays.asList(cloud, local), false);

        // HAS_LOCAL keeps only the video, which has LOCAL, and HAS_CLOUD keeps only the photo.
        assertEquals(Collections.singletonList(local), dao.getAllItems(filter(null, DataSource.HAS_LOCAL),
                MediaItemSortType.DATE_TAKEN_DESC.getSortOrder()).getMediaItems());
        assertEquals(Collections.singletonList(cloud), dao.getAllItems(filter(null, DataSource.HAS_CLOUD),
                MediaItemSortType.DATE_TAKEN_DESC.getSortOrder()).getMediaItems());
        // The two conditions combine: PHOTO together with HAS_LOCAL matches nothing, because the
        // local item is a video.
        assertTrue(dao.getAllItems(filter(MediaType.PHOTO, DataSource.HAS_LOCAL),
                MediaItemSortType.DATE_TAKEN_DESC.getSortOrder()).getMediaItems().isEmpty());
    }

    /**
     * A null type restricts nothing by type, as the first two queries show.
     */
    private static MediaFilter filter(MediaType type, DataSource source) {
        MediaFilter filter = new MediaFilter();
        filter.setMediaTypeFilter(new MediaTypeFilter(type));
        filter.setDataSourceFilter(new DataSourceFilter(source));
        return filter;
    }

    /**
     * The item is not saved here; callers save it. Its only tag is the album, so taking the album
     * off leaves it orphaned.
     */
    private MediaItem cloudItem(MediaType type, String name, long created) {
        MediaItem item = dao.create(type, GroupType.NONE);
        item.setObjectId(cloudId());
        item.setName(name);
        item.setDateCreatedMs(created);
        item.setTags(Collections.singleton(album));
        return item;
    }

    /**
     * Parses a random UUID string, so each call gives a new id and the items never clash.
     */
    private static ObjectID cloudId() {
        return ObjectID.parseString(UUID.randomUUID().toString());
    }

    /** Saves the cloud photo and its device copy (0, 7), merges the two and returns the device copy as it was saved. */
    private MediaItem mergeDeviceCopy(MediaItem cloud) {
        dao.saveCloudFields(cloud, false);
        MediaItem local = dao.create(MediaType.PHOTO, GroupType.NONE);
        local.setObjectId(new ObjectID(0, 7));
        local.setLocalPath("/sdcard/a.jpg");
        local.setSyncState(SyncState.NONE);
        local.getProperties().add(CommonMediaProperty.LOCAL);
        dao.saveMergedFields(local, false);
        // The device copy goes first and the cloud item second.
        dao.mergeDuplicateItems(local, cloud);
        return local;
    }
}
