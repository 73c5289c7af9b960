/*
 * Drives the app's upload service end to end against CloudPhotoService. It covers auto-save of
 * camera photos, manual upload from the launcher grid, cancel from the notification, and uploads
 * held back by a mobile network, a missing account or a full store. setUp turns auto-save on and
 * creates the service without starting it; each test starts it with startCommand once its photos
 * exist. tearDown destroys the service through CloudRig.destroy and only then stops the rig. Some
 * tests hold the cloud object's monitor in a synchronized block so uploads cannot be answered,
 * which keeps the notification at an in-progress state the test can read.
 */
package com.amazon.gallery.framework.network.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.framework.network.multiqueueuploader.QueueType;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.gallery.thor.app.service.WhisperUploadBeanService;
import com.amazon.photos.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class UploadTest {
    /**
     * The id the tests expect the first synced camera photo to have before it is uploaded.
     */
    private static final ObjectID LOCAL_ID = new ObjectID(0, 1);

    private CloudRig rig;
    private StartRig device;
    private ServiceController<WhisperUploadBeanService> controller;
    /**
     * The live service behind controller, kept so tests can call onBind on it directly.
     */
    private WhisperUploadService service;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        device = new StartRig();
        // commit() writes synchronously, so the service sees auto-save on from the start.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_upload_photos_key", true).commit();
        // The app's upload service, as the app starts it.
        controller = Robolectric.buildService(WhisperUploadBeanService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The service goes first: destroy waits for its poll thread to rest, and stop then waits
        // for the remaining workers before stopping the cloud.
        CloudRig.destroy(controller);
        rig.stop();
    }

    /** The camera takes a photo and the media store sync brings it into the database. */
    private void takePhoto(long id, int color) throws Exception {
        device.photo(id, new File(device.camera, id + ".jpg").getPath(), 1500000000000L + id, 11, color);
        rig.bean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStore(false);
    }

    private void takePhoto() throws Exception {
        takePhoto(1, Color.RED);
    }

    /** Waits until the queue's notification shows the title. */
    private void awaitNotification(QueueType queue, final String title) throws Exception {
        awaitNotification(queue, title, null);
    }

    /** Waits until the queue's notification shows the title and, unless null, the text; returns its views. */
    private View awaitNotification(QueueType queue, final String title, final String text) throws Exception {
        final NotificationManager notifications = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final View[] views = new View[1];
        GalleryRig.await(() -> {
            // Notifications are looked up by the queue's hashCode, so each queue has a single
            // notification slot.
            Notification notification = shadowOf(notifications).getNotification(queue.hashCode());
            // The RemoteViews are inflated into a throwaway FrameLayout to read the text the user
            // would see; while no notification exists, views stay null and the wait retries.
            views[0] = notification == null ? null : notification.contentView.apply(rig.app, new FrameLayout(rig.app));
            // With text null only the title must match; otherwise both the title and the text must
            // match.
            return views[0] != null && title.equals(((TextView) views[0].findViewById(R.id.notification_title)).getText().toString())
                    && (text == null || text.equals(((TextView) views[0].findViewById(R.id.notification_text)).getText().toString()));
        });
        return views[0];
    }

    /** Each uploaded item in the cloud holds its device file, and the device knows it as synced. */
    private void assertUploaded(int count) throws Exception {
        assertEquals(count, rig.cloud.getItemIds(uploadFolder()).size());
        for (String cloudId : rig.cloud.getItemIds(uploadFolder())) {
            // The cloud id also serves as the synced item's ObjectID on the device.
            MediaItem uploaded = rig.mediaItemDao.getItemById(ObjectID.parseString(cloudId));
            assertEquals(SyncState.SYNCED, uploaded.getSyncState());
            assertArrayEquals(FileUtils.readFileToByteArray(new File(uploaded.getLocalPath())), rig.cloud.getContent(cloudId));
        }
    }

    private String uploadFolder() {
        return rig.cloud.findAlbum("FOLDER", "Device Uploads");
    }

    private void awaitUpload() throws Exception {
        // Done once the folder exists, holds an item, and the DAO knows that item by its cloud id;
        // the folder is checked first so getItemIds is never called with null.
        GalleryRig.await(() -> uploadFolder() != null && !rig.cloud.getItemIds(uploadFolder()).isEmpty() && rig.mediaItemDao
                .getItemById(ObjectID.parseString(rig.cloud.getItemIds(uploadFolder()).get(0))) != null);
    }

    private void assertNothingUploaded() throws Exception {
        // Waits 300 ms so that an upload, had the service made one, would have had time to show
        // up.
        Thread.sleep(300);
        assertNull(uploadFolder());
        // The photo's item keeps SyncState.NONE.
        assertEquals(SyncState.NONE, rig.mediaItemDao.getItemById(LOCAL_ID).getSyncState());
    }

    @Test
    public void autoSaveUploadsNewCameraPhotosAndItsNotificationFollows() throws Exception {
        takePhoto(1, Color.RED);
        takePhoto(2, Color.BLUE);
        // The cloud answers once the notification has shown the first photo.
        synchronized (rig.cloud) {
            controller.startCommand(0, 1);
            awaitNotification(QueueType.AUTO_SAVE, "Uploading 1 of 2");
        }
        awaitNotification(QueueType.AUTO_SAVE, "Upload complete");
        assertUploaded(2);
    }

    /**
     * With auto-save off, the camera takes photos of 1.5 MiB each and the launcher's grid selects
     * them all.
     */
    private ThorLauncherActivity selectInTheGrid(int count) throws Exception {
        // Auto-save is turned off so that only the grid's Upload action queues these photos.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_upload_photos_key", false).commit();
        for (int id = 1; id <= count; id++) {
            // Red levels of 80, 160 and 240 for ids 1 to 3 give each photo a different color.
            takePhoto(id, Color.rgb(id * 80, 0, 0));
            try (RandomAccessFile photo = new RandomAccessFile(new File(device.camera, id + ".jpg"), "rw")) {
                // 1572864 bytes is 1.5 MiB, so two photos show as 3.0 MB and three as 4.5 MB in
                // the notifications.
                photo.setLength(1572864);
            }
        }
        // The service is running before the tap, so the later Upload start reaches a live service.
        controller.startCommand(0, 1);
        ThorLauncherActivity launcher = device.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        ViewManager viewManager = StartRig.viewManager(launcher);
        StartRig.awaitItems(viewManager, count);
        StartRig.selectAll(viewManager);
        // The launcher's syncs end first, so that holding the cloud holds only the upload.
        rig.sync();
        // Clears the starts so far, so tapUpload's getNextStartedService sees the upload start
        // first.
        shadowOf(rig.app).clearStartedServices();
        return launcher;
    }

    /** Taps Upload in the context bar; the system hands the start the app asks for to the running upload service. */
    private void tapUpload(ThorLauncherActivity launcher) {
        launcher.findViewById(R.id.upload_button).performClick();
        Intent start = shadowOf(rig.app).getNextStartedService();
        assertEquals(WhisperUploadBeanService.class.getName(), start.getComponent().getClassName());
        // Start id 2 follows setUp's first start id 1, as a second start of the same running
        // service would.
        controller.withIntent(start).startCommand(0, 2);
    }

    @Test
    public void photosUploadedFromTheGridsContextBarReachTheCloudWithAutoSaveOff() throws Exception {
        ThorLauncherActivity launcher = selectInTheGrid(2);
        synchronized (rig.cloud) {
            tapUpload(launcher);
            // While the cloud is held nothing has been sent yet: 0.0 MB of 3.0 MB.
            awaitNotification(QueueType.MANUAL, "Uploading 1 of 2", "0.0 MB of 3.0 MB");
        }
        // Two photos of 1.5 MB each give 3.0 MB uploaded.
        awaitNotification(QueueType.MANUAL, "Upload complete", "2 uploaded (3.0 MB)");
        assertUploaded(2);
    }

    @Test
    public void theNotificationsCancelEndsTheRunAfterThePhotoBeingSent() throws Exception {
        ThorLauncherActivity launcher = selectInTheGrid(3);
        synchronized (rig.cloud) {
            tapUpload(launcher);
            awaitNotification(QueueType.MANUAL, "Uploading 1 of 3", "0.0 MB of 4.5 MB")
                    .findViewById(R.id.notification_cancel_button).performClick();
            // idleMain runs the cancel's main-thread work before the monitor is released, so the
            // cancel lands before the held upload finishes.
            GalleryRig.idleMain();
        }
        // Waits until the run has ended and the poll thread rests, so the counts below are final.
        CloudRig.awaitPollIdle(controller);
        // The photo being sent reaches the cloud; the others are sent no more and are no longer queued.
        assertEquals(1, rig.cloud.getUploadRequests());
        assertEquals(1, rig.cloud.getItemIds(uploadFolder()).size());
        // No items are left PENDING, so the two unsent photos left the queue.
        assertTrue(rig.mediaItemDao.getItemsBySyncState(SyncState.PENDING).getMediaItems().isEmpty());
        // The closing notification reads 0 of 3 and 0.0 MB, even though one photo reached the
        // service.
        awaitNotification(QueueType.MANUAL, "Upload canceled", "0 of 3 uploaded (0.0 MB)");
    }

    @Test
    public void wifiOnlyHoldsUploadsBackOnAMobileNetwork() throws Exception {
        // On a mobile network the queued photo must stay on the device.
        rig.setNetwork(ConnectivityManager.TYPE_MOBILE);
        takePhoto();
        controller.startCommand(0, 1);
        assertNothingUploaded();

        rig.setNetwork(ConnectivityManager.TYPE_WIFI);
        // After the switch to Wi-Fi the test calls onBind directly and expects the held photo to
        // be uploaded.
        service.onBind(new Intent());
        awaitUpload();
    }

    @Test
    public void nothingIsUploadedWithoutAnAccount() throws Exception {
        rig.signOut();
        takePhoto();
        controller.startCommand(0, 1);
        assertNothingUploaded();

        // After signing in again, onBind on the running service is expected to lead to the held
        // upload.
        rig.signIn();
        service.onBind(new Intent());
        awaitUpload();
    }

    @Test
    public void nothingIsUploadedWhenTheCloudIsFull() throws Exception {
        takePhoto();
        // The capacity is one byte below the photo's file size; for example, a 1000-byte file
        // leaves 999, so it cannot fit.
        rig.cloud.setCapacity(new File(rig.mediaItemDao.getItemById(LOCAL_ID).getLocalPath()).length() - 1);
        controller.startCommand(0, 1);
        awaitNotification(QueueType.AUTO_SAVE, "Your Cloud Drive is full");
        // The app does not send what does not fit.
        assertEquals(0, rig.cloud.getUploadRequests());
        assertNothingUploaded();
    }
}
