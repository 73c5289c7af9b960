package com.amazon.gallery.framework.network.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class UploadTest {
    private static final ObjectID LOCAL_ID = new ObjectID(0, 1);

    private CloudRig rig;
    private StartRig device;
    private ServiceController<WhisperUploadBeanService> controller;
    private WhisperUploadService service;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        device = new StartRig();
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_upload_photos_key", true).commit();
        // The app's upload service, as the app starts it.
        controller = Robolectric.buildService(WhisperUploadBeanService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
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
        final NotificationManager notifications = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        GalleryRig.await(() -> {
            Notification notification = shadowOf(notifications).getNotification(queue.hashCode());
            return notification != null && title.equals(((TextView) notification.contentView.apply(rig.app,
                    new FrameLayout(rig.app)).findViewById(R.id.notification_title)).getText().toString());
        });
    }

    /** Each uploaded item in the cloud holds its device file, and the device knows it as synced. */
    private void assertUploaded(int count) throws Exception {
        assertEquals(count, rig.cloud.getItemIds(uploadFolder()).size());
        for (String cloudId : rig.cloud.getItemIds(uploadFolder())) {
            MediaItem uploaded = rig.mediaItemDao.getItemById(ObjectID.parseString(cloudId));
            assertEquals(SyncState.SYNCED, uploaded.getSyncState());
            assertArrayEquals(FileUtils.readFileToByteArray(new File(uploaded.getLocalPath())), rig.cloud.getContent(cloudId));
        }
    }

    private String uploadFolder() {
        return rig.cloud.findAlbum("FOLDER", "Device Uploads");
    }

    private void awaitUpload() throws Exception {
        GalleryRig.await(() -> uploadFolder() != null && !rig.cloud.getItemIds(uploadFolder()).isEmpty() && rig.mediaItemDao
                .getItemById(ObjectID.parseString(rig.cloud.getItemIds(uploadFolder()).get(0))) != null);
    }

    private void assertNothingUploaded() throws Exception {
        Thread.sleep(300);
        assertNull(uploadFolder());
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

    @Test
    public void photosUploadedFromTheGridsContextBarReachTheCloudWithAutoSaveOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_upload_photos_key", false).commit();
        takePhoto(1, Color.RED);
        takePhoto(2, Color.BLUE);
        controller.startCommand(0, 1);
        ThorLauncherActivity launcher = device.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        ViewManager viewManager = StartRig.viewManager(launcher);
        StartRig.awaitItems(viewManager, 2);
        StartRig.selectAll(viewManager);
        // The launcher's syncs end first, so that holding the cloud below holds only the upload.
        rig.sync();
        shadowOf(rig.app).clearStartedServices();

        synchronized (rig.cloud) {
            launcher.findViewById(R.id.upload_button).performClick();
            // The system hands the start the app asked for to the running upload service.
            Intent start = shadowOf(rig.app).getNextStartedService();
            assertEquals(WhisperUploadBeanService.class.getName(), start.getComponent().getClassName());
            controller.withIntent(start).startCommand(0, 2);
            awaitNotification(QueueType.MANUAL, "Uploading 1 of 2");
        }
        awaitNotification(QueueType.MANUAL, "Upload complete");
        assertUploaded(2);
    }

    @Test
    public void wifiOnlyHoldsUploadsBackOnAMobileNetwork() throws Exception {
        rig.setNetwork(ConnectivityManager.TYPE_MOBILE);
        takePhoto();
        controller.startCommand(0, 1);
        assertNothingUploaded();

        rig.setNetwork(ConnectivityManager.TYPE_WIFI);
        service.onBind(new Intent());
        awaitUpload();
    }

    @Test
    public void nothingIsUploadedWithoutAnAccount() throws Exception {
        rig.signOut();
        takePhoto();
        controller.startCommand(0, 1);
        assertNothingUploaded();

        rig.signIn();
        service.onBind(new Intent());
        awaitUpload();
    }

    @Test
    public void nothingIsUploadedWhenTheCloudIsFull() throws Exception {
        takePhoto();
        rig.cloud.setCapacity(new File(rig.mediaItemDao.getItemById(LOCAL_ID).getLocalPath()).length() - 1);
        controller.startCommand(0, 1);
        awaitNotification(QueueType.AUTO_SAVE, "Your Cloud Drive is full");
        // The app does not send what does not fit.
        assertEquals(0, rig.cloud.getUploadRequests());
        assertNothingUploaded();
    }
}
