package com.amazon.gallery.framework.gallery.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.amazon.android.app.IAmzCallbackService;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.download.CustomDownloadId;
import com.amazon.gallery.framework.network.download.DownloadTransaction;
import com.amazon.gallery.framework.network.download.FileDownloadCallback;
import com.amazon.gallery.framework.network.download.GalleryDownloadManager;
import com.amazon.gallery.thor.app.ThorGalleryApplication;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class DownloadTest {
    private static final byte[] PHOTO = {9, 8, 7, 6};
    private static final CustomDownloadId BATCH = new CustomDownloadId("batch", null, MediaType.PHOTO,
            CustomDownloadId.RequestType.ORIGINAL, 0, 0, true);

    private CloudRig rig;
    private final Map<String, Object> outcomes = new ConcurrentHashMap<String, Object>();
    private final FileDownloadCallback callback = new FileDownloadCallback() {
        @Override
        public void onDownloadCompleted(CustomDownloadId customDownloadId, File file) {
            outcomes.put(customDownloadId.toJSON(), file);
        }

        @Override
        public void onDownloadFail(CustomDownloadId customDownloadId, String reason) {
            outcomes.put(customDownloadId.toJSON(), reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        // The app started its upload service as it started.
        shadowOf(rig.app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    private Object download(String cloudId, String url, File destination) throws Exception {
        GalleryDownloadManager downloadManager = rig.bean(Keys.GALLERY_DOWNLOAD_MANAGER);
        final CustomDownloadId item = new CustomDownloadId("batch", ObjectID.parseString(cloudId), MediaType.PHOTO,
                CustomDownloadId.RequestType.ORIGINAL, 0, 0, true);
        DownloadTransaction transaction = downloadManager.startDownload(BATCH, callback,
                Uri.fromFile(destination.getParentFile()).toString(), null);
        downloadManager.addDownloadRequest(item, url, destination.getPath(), transaction);
        downloadManager.commitDownloadRequest(transaction);
        GalleryRig.await(() -> outcomes.containsKey(item.toJSON()));
        return outcomes.get(item.toJSON());
    }

    /** The address of the item's original file, which the app's REST client asks the cloud for. */
    private String url(String cloudId) throws Exception {
        return NetworkExecutor.execute(rig.restClient.getMediaItemOriginalURLOperation(ObjectID.parseString(cloudId),
                SennaMediaType.PHOTO));
    }

    @Test
    public void aCloudItemIsDownloadedAndHandedToTheCallbackService() throws Exception {
        String cloudId = rig.cloud.addPhoto(rig.cloud.addAlbum("ALBUM", "Trip"), "beach.jpg", PHOTO, 640, 480, 1000);
        final File destination = new File(rig.app.getExternalFilesDir(null), "Download/beach.jpg");
        destination.getParentFile().mkdirs();

        File downloaded = (File) download(cloudId, url(cloudId), destination);

        assertEquals(destination.getPath() + ".tmp", downloaded.getPath());
        assertArrayEquals(PHOTO, FileUtils.readFileToByteArray(downloaded));
        GalleryRig.await(() -> destination.getParentFile().equals(outcomes.get(BATCH.toJSON())));
        Intent complete = shadowOf(rig.app).getNextStartedService();
        assertEquals(IAmzCallbackService.ACTION_DOWNLOAD_COMPLETE, complete.getAction());
        assertEquals(Uri.fromFile(downloaded).toString(), complete.getStringExtra("destination"));
    }

    @Test
    public void aFailedDownloadTellsTheCallbackWhy() throws Exception {
        File destination = new File(rig.app.getExternalFilesDir(null), "gone.jpg");
        String cloudId = rig.cloud.addPhoto(rig.cloud.addAlbum("ALBUM", "Trip"), "gone.jpg", PHOTO, 640, 480, 1000);
        String url = url(cloudId);
        // The item leaves the cloud before its download starts.
        rig.cloud.deleteItem(cloudId);
        Object outcome = download(cloudId, url, destination);
        assertEquals("Http Response Code is 404", outcome);
        assertEquals(16, shadowOf(rig.app).getNextStartedService().getIntExtra("status", 0));
        assertFalse(new File(destination.getPath() + ".tmp").exists());
    }
}
