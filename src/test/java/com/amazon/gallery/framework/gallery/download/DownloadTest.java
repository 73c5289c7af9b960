package com.amazon.gallery.framework.gallery.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.amazon.android.app.IAmzCallbackService;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.framework.network.download.CustomDownloadId;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.photos.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads through the platform's download service, which hands each finished one to the app's
 * callback service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class DownloadTest {
    private final StartRig start = new StartRig();
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler handler;
    private CloudRig rig;
    private String album;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        album = rig.cloud.addAlbum("ALBUM", "Trip");
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    /** No thread, the download service's included, failed. */
    @After
    public void tearDown() throws Exception {
        rig.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    /** Syncs, selects the launcher's cloud items in the grid and taps Download in the context bar. */
    private List<MediaItem> downloadAll(int count) throws Exception {
        rig.sync();
        ThorLauncherActivity launcher = start.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        ViewManager viewManager = StartRig.viewManager(launcher);
        List<MediaItem> items = StartRig.awaitItems(viewManager, count);
        Layout grid = viewManager.getCurrentLayout();
        for (int i = 0, selected = 0; selected < count; i++) {
            if (grid.getItem(i) instanceof MediaItemDrawable) {
                float[] center = ViewRig.centerOf(grid, i);
                assertTrue(selected++ == 0 ? viewManager.getController().onLongTap(center[0], center[1])
                        : viewManager.getController().onTap(center[0], center[1]));
            }
        }
        shadowOf(rig.app).clearStartedServices();
        launcher.findViewById(R.id.download_button).performClick();
        return items;
    }

    /**
     * Waits until the download service has told the app of the finished downloads (Robolectric keeps
     * a started service's intent without running it), and returns what it sent.
     */
    private List<Intent> awaitFinished(int count) throws Exception {
        List<Intent> finished = new ArrayList<Intent>();
        GalleryRig.await(() -> {
            for (Intent intent; (intent = shadowOf(rig.app).getNextStartedService()) != null;) {
                if (IAmzCallbackService.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    finished.add(intent);
                }
            }
            return finished.size() == count;
        });
        return finished;
    }

    /** Runs the app's service that the manifest names for the intent, as the platform does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = rig.app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().startCommand(0, 1);
    }

    @Test
    public void selectedCloudPhotosAreSavedAsTheDevicesCopiesOfTheirCloudItems() throws Exception {
        rig.cloud.addPhoto(album, "dune.jpg", new byte[] {1, 2, 3}, 640, 480, 1000);
        rig.cloud.addPhoto(album, "reef.jpg", new byte[] {4, 5, 6, 7}, 640, 480, 2000);
        List<MediaItem> items = downloadAll(2);
        List<Intent> finished = awaitFinished(2);
        // The media scanner adds the saved files to the media store.
        for (int i = 0; i < items.size(); i++) {
            start.mediaStore.add(i + 1, new File(pictures, items.get(i).getName()).getPath(), 0L, 1500000000L, 7, null);
        }
        for (Intent intent : finished) {
            startService(intent);
        }

        for (MediaItem item : items) {
            File saved = new File(pictures, item.getName());
            assertArrayEquals(rig.cloud.getContent(item.getObjectId().toString()), FileUtils.readFileToByteArray(saved));
            GalleryRig.await(() -> saved.getPath().equals(rig.mediaItemDao.getItemById(item.getObjectId()).getLocalPath()));
        }
        assertEquals(2, rig.mediaItemDao.getAllItems().getMediaItems().size());
    }

    @Test
    public void aPhotoWhoseCloudFileIsGoneIsQueuedForRetry() throws Exception {
        String id = rig.cloud.addPhoto(album, "gone.jpg", new byte[] {1, 2, 3}, 640, 480, 1000);
        rig.cloud.loseFile(id);
        downloadAll(1);
        Intent finished = awaitFinished(1).get(0);
        startService(finished);

        assertEquals(16, finished.getIntExtra("status", 0));
        assertFalse(new File(pictures, "gone.jpg").exists() || new File(pictures, "gone.jpg.tmp").exists());
        assertNull(rig.mediaItemDao.getItemById(ObjectID.parseString(id)).getLocalPath());
        assertTrue(rig.bean(Keys.DOWNLOAD_MANAGER_RETRY_WATCHDOG).bloomFilter.mightContain(CustomDownloadId.parse(finished.getStringExtra("appDownloadId"))));
    }
}
