/*
 * Drives cloud downloads from the launcher's grid to the device. downloadAll syncs the cloud,
 * starts ThorLauncherActivity, selects every item and taps Download. awaitFinished collects the
 * completion intents sent to the app, and startService runs the app's service on each, as the
 * platform would. setUp installs a default uncaught-exception handler that records failures from
 * any thread. tearDown restores the old handler and requires the record to be empty, so a
 * background crash fails the test. The tests cover saved photos, a missing cloud file and a
 * lenticular photo that follows device rotation.
 */
package com.amazon.gallery.framework.gallery.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.android.app.IAmzCallbackService;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Downloads through the platform's download service, which hands each finished one to the app's
 * callback service: photos saved to the device, and the frames of a lenticular photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class DownloadTest {
    private final StartRig start = new StartRig();
    /**
     * The assertions read the saved copies of downloaded files from this directory.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    /**
     * Failing threads append here concurrently, hence a copy-on-write list.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler handler;
    private CloudRig rig;
    private String album;
    private ThorLauncherActivity launcher;
    private ViewManager viewManager;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        album = rig.cloud.addAlbum("ALBUM", "Trip");
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is kept so tearDown can put it back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    /** No thread, the download service's included, failed. */
    @After
    public void tearDown() throws Exception {
        rig.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Comparing with an empty list puts any recorded throwables in the failure message.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    /**
     * Syncs, starts the launcher on the cloud's items, selects them in the grid and taps Download in
     * the context bar; returns the selected items.
     */
    private List<MediaItem> downloadAll(int count) throws Exception {
        rig.sync();
        launcher = start.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        viewManager = StartRig.viewManager(launcher);
        // Waits until the grid holds count items before selecting, so none is missed.
        StartRig.awaitItems(viewManager, count);
        StartRig.selectAll(viewManager);
        // Copied so the returned list does not follow later changes to the selection.
        List<MediaItem> selected = new ArrayList<MediaItem>(viewManager.getSelectedItems());
        launcher.findViewById(R.id.download_button).performClick();
        return selected;
    }

    /** The centre of the grid's n-th media item. */
    private float[] centerOfItem(int n) {
        Layout grid = viewManager.getCurrentLayout();
        // Counts only media-item drawables and skips dividers. The loop has no bound, so n must be
        // smaller than the number of media items in the layout.
        for (int i = 0;; i++) {
            // The post-decrement compares first and then counts down. For n = 1, the first media
            // item drops n to 0 and the second one is returned.
            if (grid.getItem(i) instanceof MediaItemDrawable && n-- == 0) {
                return ViewRig.centerOf(grid, i);
            }
        }
    }

    /**
     * Waits until the download service has told the app of the finished downloads (Robolectric keeps
     * a started service's intent without running it), and returns what it sent.
     */
    private List<Intent> awaitFinished(int count) throws Exception {
        List<Intent> finished = new ArrayList<Intent>();
        GalleryRig.await(() -> {
            // Drains every service intent started since the last poll and keeps only the
            // download-complete ones.
            for (Intent intent; (intent = shadowOf(rig.app).getNextStartedService()) != null;) {
                if (IAmzCallbackService.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    finished.add(intent);
                }
            }
            // This is an exact match, so an extra completion would never satisfy the wait.
            return finished.size() == count;
        });
        return finished;
    }

    /** Runs the app's service that the manifest names for the intent, as the platform does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        // Looks up the service class the manifest declares for the intent, then creates it and
        // delivers the intent with flags 0 and start id 1.
        String name = rig.app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().startCommand(0, 1);
    }

    @Test
    public void selectedCloudPhotosAreSavedAsTheDevicesCopiesOfTheirCloudItems() throws Exception {
        // Each photo has different bytes, so every saved file can be matched to its own cloud
        // item.
        rig.cloud.addPhoto(album, "dune.jpg", new byte[] {1, 2, 3}, 640, 480, 1000);
        rig.cloud.addPhoto(album, "reef.jpg", new byte[] {4, 5, 6, 7}, 640, 480, 2000);
        List<MediaItem> items = downloadAll(2);
        List<Intent> finished = awaitFinished(2);
        // The media scanner adds the saved files to the media store.
        for (int i = 0; i < items.size(); i++) {
            // Each saved path is added to the media store, under ids 1 and 2, before the
            // completion intents are handled.
            start.mediaStore.add(i + 1, new File(pictures, items.get(i).getName()).getPath(), 0L, 1500000000L, 7, null);
        }
        for (Intent intent : finished) {
            startService(intent);
        }

        for (MediaItem item : items) {
            File saved = new File(pictures, item.getName());
            assertArrayEquals(rig.cloud.getContent(item.getObjectId().toString()), FileUtils.readFileToByteArray(saved));
            // The local path appears only after the service runs, so the test waits for it. The
            // item then counts as both local and cloud, and stays one row rather than two, as the
            // final count checks.
            GalleryRig.await(() -> saved.getPath().equals(rig.mediaItemDao.getItemById(item.getObjectId()).getLocalPath()));
            assertTrue(MediaItemUtil.isLocalMediaItem(rig.mediaItemDao.getItemById(item.getObjectId()))
                    && MediaItemUtil.isCloudMediaItem(rig.mediaItemDao.getItemById(item.getObjectId())));
        }
        assertEquals(2, rig.mediaItemDao.getAllItems().getMediaItems().size());
    }

    @Test
    public void aPhotoWhoseCloudFileIsGoneIsQueuedForRetry() throws Exception {
        String id = rig.cloud.addPhoto(album, "gone.jpg", new byte[] {1, 2, 3}, 640, 480, 1000);
        // The cloud keeps the photo's record but loses its content, so the download of that item
        // fails.
        rig.cloud.loseFile(id);
        downloadAll(1);
        Intent finished = awaitFinished(1).get(0);
        startService(finished);

        // 0 is only the default returned when the status extra is missing.
        assertEquals(16, finished.getIntExtra("status", 0));
        // Neither the file nor a partial .tmp copy is left behind, and the item keeps no local
        // path.
        assertFalse(new File(pictures, "gone.jpg").exists() || new File(pictures, "gone.jpg.tmp").exists());
        assertNull(rig.mediaItemDao.getItemById(ObjectID.parseString(id)).getLocalPath());
        // The failed download's id, parsed from appDownloadId, must be in the retry watchdog's
        // bloom filter. mightContain can give false positives but never false negatives.
        assertTrue(rig.bean(Keys.DOWNLOAD_MANAGER_RETRY_WATCHDOG).bloomFilter.mightContain(CustomDownloadId.parse(finished.getStringExtra("appDownloadId"))));
    }

    @Test
    public void aDownloadedCloudLenticularShowsItsMiddleFrameInSingleViewAndAnotherAsTheDeviceTurns() throws Exception {
        ByteArrayOutputStream lenticular = new ByteArrayOutputStream();
        // Packs three solid 40-by-30 PNG frames, red, green and blue in that order, into a zip
        // that serves as the lenticular file. try-with-resources finishes the zip before its bytes
        // are read.
        try (ZipOutputStream zip = new ZipOutputStream(lenticular)) {
            for (int colour : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
                zip.putNextEntry(new ZipEntry(colour + ".png"));
                Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                frame.eraseColor(colour);
                frame.compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
        rig.cloud.addPhoto(album, "wave.lenticular", lenticular.toByteArray(), 40, 30, 1000);
        SensorManager sensors = (SensorManager) rig.app.getSystemService(Context.SENSOR_SERVICE);
        // A rotation-vector sensor is registered so the player has one to listen to once single
        // view opens.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        downloadAll(1);
        startService(awaitFinished(1).get(0));
        // After the download, the lenticular item still has no local path, unlike the saved photos
        // in the first test.
        assertNull(rig.mediaItemDao.getAllItems().getMediaItems().get(0).getLocalPath());

        float[] center = centerOfItem(0);
        // Tapping the centre of the first media item opens it in single view.
        viewManager.getController().onTap(center[0], center[1]);
        ViewGroup player = launcher.findViewById(R.id.media_player_view);
        // The middle of the three frames, green, is shown first.
        StartRig.awaitFrames(() -> shownColour(player) == Color.GREEN);
        // The device turns 25 degrees about the screen's axis from where it was held.
        for (double degrees : new double[] {0, 25}) {
            // A turn of θ about the z axis is the quaternion (0, 0, sin θ/2, cos θ/2). The
            // 0-degree event comes first, and the 25-degree event follows it.
            float half = (float) Math.toRadians(degrees / 2);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
        }
        // After the 25-degree turn the player shows the first frame, red.
        assertEquals(Color.RED, shownColour(player));
    }

    /** The colour of the frame the single view's player shows (the one it fades to), or 0. */
    private static int shownColour(ViewGroup player) {
        // The player's first child is taken as the image view; with no child the colour is 0.
        Drawable shown = player.getChildCount() == 0 ? null : ((ImageView) player.getChildAt(0)).getDrawable();
        if (shown instanceof TransitionDrawable) {
            // During a fade, the transition's second layer is the frame being faded to.
            shown = ((TransitionDrawable) shown).getDrawable(1);
        }
        // Samples the centre pixel (20, 15) of a 40-by-30 frame.
        return shown == null ? 0 : ((BitmapDrawable) shown).getBitmap().getPixel(20, 15);
    }
}
