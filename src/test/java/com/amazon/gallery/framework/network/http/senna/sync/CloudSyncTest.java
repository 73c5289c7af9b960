/*
 * Checks how the app brings the cloud's albums and items into its database: a full cold boot, IBF
 * syncs of one album and of the collection list, paging, the hourly alarm, the cache service
 * started after the first sync, and how many requests the launcher's syncs send. setUp gives each
 * test a fresh CloudRig with an album Trip holding beach.jpg and sunset.jpg and a folder Camera
 * Roll holding cat.jpg, three items in all. Tests run a sync through the rig or an operation
 * through NetworkExecutor. They then read the results back through the tag and item DAOs with the
 * tag() and names() helpers.
 */
package com.amazon.gallery.framework.network.http.senna.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.http.senna.sync.ibf.IBFSyncMediaItemsOperation;
import com.amazon.gallery.framework.network.http.senna.sync.ibf.IBFSyncTagsOperation;
import com.amazon.gallery.framework.network.http.senna.sync.tasks.AppSyncTask;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.gallery.thor.app.service.SennaBeanService;
import com.amazon.gallery.thor.app.service.WhisperCacheBeanService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class CloudSyncTest {

    private CloudRig rig;
    /**
     * Cloud id of the Trip album; once synced, the same id parsed as an ObjectID finds its tag.
     */
    private String trip;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        trip = rig.cloud.addAlbum("ALBUM", "Trip");
        // Trip ends up with two photos and Camera Roll with one; the assertions count on exactly
        // these three items.
        rig.cloud.addPhoto(trip, "beach.jpg", new byte[] {1}, 640, 480, 1000);
        rig.cloud.addPhoto(trip, "sunset.jpg", new byte[] {2}, 640, 480, 2000);
        rig.cloud.addPhoto(rig.cloud.addAlbum("FOLDER", "Camera Roll"), "cat.jpg", new byte[] {3}, 480, 640, 3000);
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    private Tag tag(String id) {
        // Turns a cloud id into the local ObjectID; for a tag not yet synced it returns whatever
        // getTagById gives, which is why the hourly test checks for null first.
        return rig.tagDao.getTagById(ObjectID.parseString(id));
    }

    private Set<String> names(Tag tag) {
        // A set, so the comparisons ignore order and duplicates.
        Set<String> names = new HashSet<String>();
        for (MediaItem item : rig.mediaItemDao.getItemsByTag(tag).getMediaItems()) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void aFreshDeviceGetsTheCloudsCollectionsAndItemsOnColdBoot() throws Exception {
        rig.sync();
        // The cold boot flag marks the full first sync as finished.
        assertTrue(rig.syncManager.isColdBootCompleted());

        Tag album = tag(trip);
        assertEquals("Trip", album.getLabel());
        assertEquals(TagType.ALBUM, album.getType());
        assertEquals(set("beach.jpg", "sunset.jpg"), names(album));
        assertEquals(ObjectID.parseString(rig.cloud.getItemIds(trip).get(1)), album.getCoverId());
        assertEquals(set("cat.jpg"), names(tag(rig.cloud.findAlbum("FOLDER", "Camera Roll"))));
        // The single ALL tag, at index 0, holds every synced item from both collections.
        assertEquals(set("beach.jpg", "sunset.jpg", "cat.jpg"), names(rig.tagDao.getTagsByType(TagType.ALL).get(0)));
    }

    @Test
    public void theFirstSyncStartsTheSecondScreensCacheOfTheNewestItems() throws Exception {
        // The sync listener hears of the first sync once a process; earlier tests' syncs ran in this one.
        Field notified = AppSyncTask.class.getDeclaredField("notified");
        // setAccessible lets the test reset the private static flag; without the reset, the cache
        // service would never be started in this test.
        notified.setAccessible(true);
        ((AtomicBoolean) notified.get(null)).set(false);
        rig.sync();

        ComponentName cache = new ComponentName(rig.app, WhisperCacheBeanService.class);
        Intent started;
        // Skips other started services until the cache service's intent turns up; running out of
        // intents fails the test rather than looping forever.
        do {
            started = shadowOf(rig.app).getNextStartedService();
            assertNotNull("the cache service is started", started);
        } while (!cache.equals(started.getComponent()));
        // The service is built with the very intent the app sent, as the system would deliver it.
        Robolectric.buildService(WhisperCacheBeanService.class, started).create().startCommand(0, 1);
        // The albums' covers are loaded for the launcher too, beach.jpg only for the cache.
        DiskStore diskStore = rig.bean(Keys.DISK_STORE);
        GalleryRig.await(() -> {
            for (MediaItem item : rig.mediaItemDao.getAllItems().getMediaItems()) {
                List<Asset> assets = diskStore.getAssets(item);
                // An item counts as cached only when its first asset exists and its file is not
                // empty; all three items must pass.
                if (assets.isEmpty() || assets.get(0).getAsset().length() == 0) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void anIbfSyncBringsOnlyWhatChangedInTheCloud() throws Exception {
        rig.sync();
        List<String> before = rig.cloud.getItemIds(trip);
        // Deletes the first listed item and adds dune.jpg, so exactly two items changed.
        rig.cloud.deleteItem(before.get(0));
        String added = rig.cloud.addPhoto(trip, "dune.jpg", new byte[] {4}, 640, 480, 4000);

        // Runs Trip's IBF operation directly through the executor, with the app's own client, DAOs
        // and cover warehouse.
        List<Persistable> changes = NetworkExecutor.execute(new IBFSyncMediaItemsOperation(ObjectID.parseString(trip),
                NetworkExecutor.getInstance(), rig.restClient, rig.mediaItemDao, rig.tagDao, rig.bean(Keys.COVER_ID_WAREHOUSE)));

        Set<ObjectID> changed = new HashSet<ObjectID>();
        // Only MediaItem changes are collected, so any tags the operation returns do not affect
        // the comparison.
        for (Persistable change : changes) {
            if (change instanceof MediaItem) {
                changed.add(change.getObjectId());
            }
        }
        // The deleted id is reported as a change too. Since only sunset.jpg and dune.jpg remain,
        // the first listed id must have been beach.jpg's.
        assertEquals(set(ObjectID.parseString(before.get(0)), ObjectID.parseString(added)), changed);
        assertEquals(set("sunset.jpg", "dune.jpg"), names(tag(trip)));
    }

    @Test
    public void anIbfSyncOfTheCollectionsBringsOnlyTheChangedOnes() throws Exception {
        rig.sync();
        String party = rig.cloud.addAlbum("ALBUM", "Party");
        rig.cloud.addPhoto(party, "cake.jpg", new byte[] {5}, 640, 480, 5000);

        List<Persistable> changes = NetworkExecutor.execute(new IBFSyncTagsOperation(NetworkExecutor.getInstance(),
                rig.restClient, rig.mediaItemDao, rig.tagDao, rig.bean(Keys.COVER_ID_WAREHOUSE)));

        // The new photo also changed the ALL collection; Trip and Camera Roll did not change.
        assertEquals(set((Persistable) tag(party), rig.tagDao.getTagsByType(TagType.ALL).get(0)),
                new HashSet<Persistable>(changes));
        assertEquals("Party", tag(party).getLabel());
    }

    @Test
    public void theHourlySyncIsScheduledAndRunsWhenItsIntentArrives() throws Exception {
        // The app schedules it as it starts.
        AlarmManager alarmManager = (AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE);
        // The first scheduled alarm is taken to be the sync; if the app scheduled another alarm
        // before it, these assertions fail.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // 60 * 60 * 1000 ms is one hour, repeating on wall-clock RTC time.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SennaBeanService.class.getName(), intent.getComponent().getClassName());

        // The PendingIntent's saved intent goes into the service unchanged, as the alarm would
        // deliver it.
        Robolectric.buildService(SennaBeanService.class, intent).create().startCommand(0, 1);
        // tag(trip) is null until the sync stores Trip, so it is checked before names() reads its
        // items.
        GalleryRig.await(() -> tag(trip) != null && names(tag(trip)).size() == 2);
    }

    @Test
    public void listingsArePagedToTheEnd() throws Exception {
        // Five more photos make seven in Trip and eight in all; with pages of two, stopping after
        // any page would leave the counts short.
        for (int i = 0; i < 5; i++) {
            rig.cloud.addPhoto(trip, "more" + i + ".jpg", new byte[] {(byte) (10 + i)}, 640, 480, 5000 + i);
        }
        rig.cloud.setPageSize(2);

        rig.sync();

        assertEquals(7, names(tag(trip)).size());
        assertEquals(8, rig.mediaItemDao.getAllItems().getMediaItems().size());
    }

    @Test
    public void nothingSyncsWithoutANetworkOrAnAccount() throws Exception {
        // Without a network the sync must store no tags at all.
        rig.setNetwork(-1);
        rig.sync();
        assertTrue(rig.tagDao.getTags().isEmpty());

        rig.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        // With the network back but the account removed, nothing is stored and the cold boot stays
        // incomplete.
        rig.signOut();
        rig.sync();
        assertTrue(rig.tagDao.getTags().isEmpty());
        assertFalse(rig.syncManager.isColdBootCompleted());
    }

    @Test
    public void onceTheLaunchersFirstSyncHasSettledEachChangeToItsViewAsksTheCloudOnce() throws Exception {
        StartRig device = new StartRig();
        // Starts the launcher with a MAIN intent, as the home screen does.
        device.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        // A camera photo refreshes the launcher's view, which starts the first sync.
        takePhoto(device, 1);
        // Baseline: the request count once the first sync and anything it started have gone quiet.
        int settled = settledRequests();

        // The next one's refresh starts one foreground sync, a single round with the cloud.
        takePhoto(device, 2);
        // Exactly one more request means the second refresh caused one round with the cloud, not a
        // resync or repeated calls.
        assertEquals(settled + 1, settledRequests());
    }

    private void takePhoto(StartRig device, long id) throws Exception {
        // Each id gets its own file, id + ".jpg", and its own time offset from a fixed base.
        device.photo(id, new File(device.camera, id + ".jpg").getPath(), 1500000000000L + id, 11, Color.RED);
        rig.bean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStore(true);
    }

    /** The cloud's requests, once the cold boot is recorded and a second has passed without another. */
    private int settledRequests() throws Exception {
        // One-element arrays let the lambda update the count and time; starting at -1 makes the
        // first poll record a change and start the clock.
        final int[] requests = {-1};
        final long[] since = {0};
        GalleryRig.await(() -> {
            if (rig.cloud.getRequests() != requests[0]) {
                requests[0] = rig.cloud.getRequests();
                since[0] = System.currentTimeMillis();
            }
            // For example, if requests stay at 5 from time T, the wait ends on the first poll
            // after T + 1000 ms with the cold boot done, and 5 is returned.
            return rig.syncManager.isColdBootCompleted() && System.currentTimeMillis() - since[0] > 1000;
        });
        return requests[0];
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        Set<T> set = new HashSet<T>();
        for (T value : values) {
            set.add(value);
        }
        return set;
    }
}
