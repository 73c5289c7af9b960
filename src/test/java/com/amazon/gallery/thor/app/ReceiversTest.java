/*
 * Exercises the app's receivers for system and platform broadcasts, and the download callback
 * service, under Robolectric. Each test starts with a fresh StartRig and the app's media item DAO.
 * A test sends a broadcast and idles the main looper, calls a receiver directly, or builds a
 * service from an intent. It then checks the DAO, the started services, the device attribute store
 * or the files on disk. Work that finishes off the main thread is polled with GalleryRig.await
 * instead of being checked once.
 */
package com.amazon.gallery.thor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import com.amazon.android.app.IAmzCallbackService;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.network.download.CustomDownloadId;
import com.amazon.gallery.thor.app.service.WhisperUploadBeanService;
import com.amazon.gallery.thor.device.ThorDeviceAttributeStore;
import com.amazon.photos.AmzCallbackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app's receivers of the system's and the platform's broadcasts, and the download service's
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class ReceiversTest {
    private StartRig rig;
    private MediaItemDao mediaItemDao;

    @Before
    public void setUp() {
        rig = new StartRig();
        // The same DAO bean the receivers and services write through, so its reads show their
        // effects.
        mediaItemDao = rig.app.getBeanFactory().getBean(Keys.MEDIA_ITEM_DAO);
    }

    @Test
    public void aMediaScannerBroadcastSyncsTheMediaStore() throws Exception {
        // A single store entry with id 1 in the camera folder; after a sync it appears in the DAO
        // as ObjectID(0, 1).
        rig.mediaStore.add(1, rig.camera + "/a.jpg", 1000L, 1, 7, null);
        // Robolectric registers the manifest's receivers with their actions only, so a broadcast
        // with the file data the device sends matches none: hand it to the receiver it registered.
        Intent finished = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard"));
        // Exactly one receiver must be registered for this action. Calling it directly with the
        // data-bearing intent reproduces what the device delivers.
        List<BroadcastReceiver> receivers = shadowOf(rig.app).getReceiversForIntent(finished);
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(rig.app, finished);

        // The sync runs in the background, so the test polls until the item with id 1 exists.
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mediaItemDao.getItemById(new ObjectID(0, 1)) != null;
            }
        });
    }

    @Test
    public void freeTimeCameraContentStartsTheUploadInTheForeground() {
        rig.app.sendBroadcast(new Intent("com.amazon.photos.FreeTimeCamera"));
        GalleryRig.idleMain();

        // Drains started services in order, skipping those without a "foreground" extra. If none
        // has the extra, upload ends up null and the next line fails the test.
        Intent upload;
        do {
            upload = shadowOf(rig.app).getNextStartedService();
        } while (upload != null && !upload.hasExtra("foreground"));
        assertEquals(WhisperUploadBeanService.class.getName(), upload.getComponent().getClassName());
        // Builds the upload service from the captured intent and delivers one start command. The
        // service must attach a foreground notification titled with the app's name.
        Service service = Robolectric.buildService(WhisperUploadBeanService.class, upload).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        assertEquals(rig.app.getString(com.amazon.photos.R.string.adrive_gallery_common_app_name),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void aDeviceNameChangeClearsTheCachedName() {
        AccountManager accounts = AccountManager.get(rig.app);
        Account account = new Account("customer@example.com", "com.amazon.account");
        // An account of this type carrying a device-name user-data entry is where the store reads
        // the name.
        accounts.addAccountExplicitly(account, null, null);
        accounts.setUserData(account, "com.amazon.dcp.sso.property.devicename", "Kitchen");
        ThorDeviceAttributeStore store = (ThorDeviceAttributeStore) rig.app.getBeanFactory().getBean(Keys.DEVICE_ATTRIBUTE_STORE);
        // A device id is stored first, so the later null check shows the name-change broadcast
        // also clears the cached id.
        store.storeDeviceId("device-1");
        // The first read caches the name.
        assertEquals("Kitchen", store.getDeviceName());

        accounts.setUserData(account, "com.amazon.dcp.sso.property.devicename", "Den");
        // Changing the account data alone does not refresh the cached name.
        assertEquals("Kitchen", store.getDeviceName());
        rig.app.sendBroadcast(new Intent("com.amazon.dcp.sso.action.device.name.changed"));
        GalleryRig.idleMain();

        // Only after the broadcast does the store read the account again.
        assertEquals("Den", store.getDeviceName());
        assertNull(store.getCachedDeviceId());
    }

    @Test
    public void aFinishedDownloadBecomesTheDevicesCopyOfTheCloudItem() throws Exception {
        // A synced cloud photo with no local path, which the finished download must attach to.
        MediaItem cloud = mediaItemDao.create(MediaType.PHOTO, GroupType.NONE);
        cloud.setObjectId(ObjectID.parseString("00000000-0000-0001-0000-000000000009"));
        cloud.setName("beach.jpg");
        cloud.setMIMEType("image/jpeg");
        cloud.setDateCreatedMs(1400000000000L);
        cloud.setDateCreatedUTCMs(1400000000000L);
        cloud.setSyncState(SyncState.SYNCED);
        mediaItemDao.saveMergedFields(cloud, false);
        // The download lands as a .tmp file holding a real 64×48 JPEG in the camera folder.
        File downloaded = new File(rig.camera, "beach.jpg.tmp");
        downloaded.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(downloaded)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final File saved = new File(rig.camera, "beach.jpg");
        // A media store entry for the final path with id 5, so a later sync finds the saved file.
        rig.mediaStore.add(5, saved.getPath(), 0L, 1500000000L, 7, null);

        // appDownloadId is the JSON of a CustomDownloadId carrying the cloud item's object id. The
        // service uses it to tie the finished file to that item. The destination and length
        // describe the .tmp file.
        Intent complete = new Intent(IAmzCallbackService.ACTION_DOWNLOAD_COMPLETE)
                .putExtra("downloadId", 3L)
                .putExtra("appDownloadId", new CustomDownloadId("batch", cloud.getObjectId(), MediaType.PHOTO,
                        CustomDownloadId.RequestType.ORIGINAL, 0, 0, true).toJSON())
                .putExtra("status", 8)
                .putExtra("destination", Uri.fromFile(downloaded).toString())
                .putExtra("length", downloaded.length());
        // startCommand handles the intent before returning, so the file checks below can run
        // directly.
        Robolectric.buildService(AmzCallbackService.class, complete).create().startCommand(0, 1);

        // The .tmp file is moved to its final name, and an EXIF date-time is written into it.
        assertFalse(downloaded.exists());
        assertTrue(saved.exists());
        assertTrue(new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_DATETIME) != null);
        // Polls until exactly one item is stored at the final path and it is the cloud item, so
        // the store entry merged into it rather than becoming a second item.
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<MediaItem> items = mediaItemDao.getItemsByLocalPath(saved.getPath()).getMediaItems();
                return items.size() == 1 && items.get(0).getObjectId().equals(cloud.getObjectId());
            }
        });
        // The cloud item now records the saved file as its local path.
        assertEquals(saved.getPath(), mediaItemDao.getItemById(cloud.getObjectId()).getLocalPath());
    }
}
