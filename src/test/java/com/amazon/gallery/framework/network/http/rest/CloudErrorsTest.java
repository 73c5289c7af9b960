/*
 * Checks how the app's REST client reacts when CloudPhotoService fails on purpose: repeated 503s,
 * refused 400s, broken downloads, an expired token, no network, a locked account and a full store.
 * Each test gets a fresh CloudRig, and setUp's request through storage() has already reached the
 * service once. Requests run synchronously through NetworkExecutor.execute, so each failure shows
 * up as the exception type the test catches. tearDown stops the rig once its threads are idle.
 */
package com.amazon.gallery.framework.network.http.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.CloudStorageLimitException;
import com.amazon.gallery.framework.network.exceptions.NoNetworkException;
import com.amazon.gallery.framework.network.exceptions.RetryLimitExceededException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.adrive.operations.StorageInformation;
import com.amazon.gallery.thor.app.StartRig;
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
public class CloudErrorsTest {
    /**
     * A new rig for each test; every test relies on setUp's first request having succeeded.
     */
    private CloudRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        // The first request finds the endpoint and sets the account up.
        storage();
    }

    @After
    public void tearDown() throws Exception {
        // Also waits out any sync, upload or download threads a test started, so none of them runs
        // on into the next test.
        rig.stop();
    }

    private StorageInformation storage() throws TerminalException {
        // Fetches the account's storage figures; the tests use this call as a probe that the
        // service answers and that the client has recovered.
        return NetworkExecutor.execute(rig.restClient.getUserStorageInformation());
    }

    @Test
    public void transientFailuresAreRetriedAndThenGiveUp() throws Exception {
        // Two 503s in a row still end in success, so the executor retries at least twice;
        // usedSpace of 0 shows nothing is stored yet.
        rig.cloud.failNextRequests(2, 503);
        assertEquals(0, storage().usedSpace);

        // Three 503s are expected to use up the retries, ending in RetryLimitExceededException
        // caused by a TransientException.
        rig.cloud.failNextRequests(3, 503);
        try {
            storage();
            fail();
        } catch (RetryLimitExceededException e) {
            assertTrue(e.getCause() instanceof TransientException);
        }
    }

    @Test
    public void aRefusedRequestIsNotRetried() throws Exception {
        // The two queued 400s are used up one per call, which shows each refused request was sent
        // only once; the third call then succeeds.
        rig.cloud.failNextRequests(2, 400);
        try {
            storage();
            fail();
        } catch (TerminalException e) {
            assertTrue(e.getMessage().contains("400"));
        }
        try {
            storage();
            fail();
        } catch (TerminalException e) {
            assertTrue(e.getMessage().contains("400"));
        }
        storage();
    }

    @Test
    public void failedDownloadsAreRetriedAndGiveTheirConnectionsBackToTheAppsClient() throws Exception {
        String photo = rig.cloud.addPhoto(rig.cloud.addAlbum("ALBUM", "Trip"), "beach.jpg", new byte[] {1, 2, 3}, 64, 48, 1000);
        // The sync stores the photo's record so the DAO can find it by its cloud id.
        rig.sync();
        MediaItem item = rig.mediaItemDao.getItemById(ObjectID.parseString(photo));
        // As many failures as the client keeps connections to one host.
        rig.cloud.failNextDownloads(2);

        // The load must get past both failed downloads and write the three bytes to the disk
        // store's original file.
        assertTrue(rig.bean(Keys.NETWORK_STORE).loadContentSynchronously(item));
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtils.readFileToByteArray(rig.bean(Keys.DISK_STORE).getOriginal(item)));
        // This last request is the check that the failed downloads gave their connections back;
        // with both still held, no connection to the host would be left.
        storage();
    }

    @Test
    public void anExpiredTokenIsDroppedUntilSignInGivesANewOne() throws Exception {
        // From here on the service rejects TOKEN, and the failed request must also clear the
        // account's cached OAuth token.
        rig.cloud.expireToken();
        try {
            storage();
            fail();
        } catch (TerminalException e) {
            assertNull(AccountManager.get(rig.app).peekAuthToken(rig.account, "OAuth"));
        }

        // The new token goes to both sides: the account supplies it to requests, and the service
        // must accept it.
        AccountManager.get(rig.app).setAuthToken(rig.account, "OAuth", "token-2");
        rig.cloud.setToken("token-2");
        storage();
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        // With no active network the executor throws NoNetworkException instead of sending
        // anything.
        rig.setNetwork(-1);
        try {
            storage();
            fail();
        } catch (NoNetworkException e) {
            // Wi-Fi comes back only inside the catch, so the final request runs only if the
            // expected exception was thrown.
            rig.setNetwork(ConnectivityManager.TYPE_WIFI);
        }
        storage();
    }

    @Test
    public void aLockedAccountTurnsAutoSaveOff() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rig.app);
        // commit() writes synchronously, so auto-save is on before the upload service reads the
        // preference.
        preferences.edit().putBoolean("auto_upload_photos_key", true).commit();
        // A camera photo, brought into the database by syncMediaStore, gives auto-save something
        // to queue.
        new StartRig().cameraPhoto(8, 8, Color.RED);
        rig.bean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStore(false);
        rig.cloud.setAccountLocked(true);

        // Starts the upload run with flags 0 and start id 1.
        ServiceController<WhisperUploadBeanService> upload = Robolectric.buildService(WhisperUploadBeanService.class).create()
                .startCommand(0, 1);
        // The default of true keeps the wait going until the app actually writes false, not merely
        // while the key is missing.
        GalleryRig.await(() -> !preferences.getBoolean("auto_upload_photos_key", true));
        CloudRig.destroy(upload);
        // No upload folder exists, so nothing reached the service.
        assertNull(rig.cloud.findAlbum("FOLDER", "Device Uploads"));
    }

    @Test
    public void anUploadBeyondTheStorageIsRefused() throws Exception {
        // A 100-byte file against a capacity of 99 bytes is one byte too big.
        File file = new File(rig.app.getCacheDir(), "big.jpg");
        FileUtils.writeByteArrayToFile(file, new byte[100]);
        MediaItemDao dao = rig.mediaItemDao;
        // The item is created straight in the DAO, not through the media store sync, with only the
        // name, MIME type and local path set.
        MediaItem item = dao.create(MediaType.PHOTO, GroupType.NONE);
        item.setName("big.jpg");
        item.setMIMEType("image/jpeg");
        item.setLocalPath(file.getPath());
        rig.cloud.setCapacity(99);
        try {
            NetworkExecutor.execute(rig.restClient.getUploadOperation(item, "Uploads"));
            fail();
        } catch (CloudStorageLimitException e) {
            // freeSpace is still 99, so none of the file was stored.
            assertEquals(99, storage().freeSpace);
        }
    }
}
