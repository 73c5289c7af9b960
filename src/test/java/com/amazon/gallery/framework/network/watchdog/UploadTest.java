package com.amazon.gallery.framework.network.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.amazon.gallery.framework.data.FakeMediaStore;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.service.WhisperUploadBeanService;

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
    private static final byte[] PHOTO = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final ObjectID LOCAL_ID = new ObjectID(0, 1);

    private CloudRig rig;
    private ServiceController<WhisperUploadBeanService> controller;
    private WhisperUploadService service;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_upload_photos_key", true).commit();
        // The app's upload service, as the app starts it.
        controller = Robolectric.buildService(WhisperUploadBeanService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        rig.stop();
    }

    /** The camera takes a photo and the media store sync brings it into the database. */
    private void takePhoto() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File photo = new File(camera, "a.jpg");
        FileUtils.writeByteArrayToFile(photo, PHOTO);
        FakeMediaStore.install().add(1, photo.getPath(), 1500000000000L, 1600000000L, 11, null);
        rig.bean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStore(false);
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
    public void autoSaveUploadsANewCameraPhoto() throws Exception {
        takePhoto();
        controller.startCommand(0, 1);

        awaitUpload();
        String cloudId = rig.cloud.getItemIds(uploadFolder()).get(0);
        assertArrayEquals(PHOTO, rig.cloud.getContent(cloudId));
        MediaItem uploaded = rig.mediaItemDao.getItemById(ObjectID.parseString(cloudId));
        assertEquals(SyncState.SYNCED, uploaded.getSyncState());
        assertTrue(uploaded.getLocalPath().endsWith("a.jpg"));
    }

    @Test
    public void aPhotoQueuedByHandIsUploadedWithAutoSaveOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_upload_photos_key", false).commit();
        takePhoto();
        MediaItem item = rig.mediaItemDao.getItemById(LOCAL_ID);
        item.setSyncState(SyncState.PENDING);
        rig.mediaItemDao.saveCloudFields(item, false);
        controller.startCommand(0, 1);

        awaitUpload();
        assertArrayEquals(PHOTO, rig.cloud.getContent(rig.cloud.getItemIds(uploadFolder()).get(0)));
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
        rig.cloud.setCapacity(PHOTO.length - 1);
        takePhoto();
        controller.startCommand(0, 1);
        assertNothingUploaded();
    }
}
