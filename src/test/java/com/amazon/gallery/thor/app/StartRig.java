/*
 * Builds the app as a device would start it under Robolectric: the running application, a fake
 * media store installed for the test, the public camera folder path, the first run marked done and
 * a camera feature declared. Tests add records or painted JPEG files through it and start
 * activities with start. The static helpers then pump animation frames, wait for a view manager's
 * items, click side-panel entries or select every photo. They poll through GalleryRig.await, so
 * each condition is checked repeatedly rather than once.
 */
package com.amazon.gallery.thor.app;

import static org.junit.Assert.assertTrue;

import amazon.widget.SidePanelLayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.gallery.foundation.anim.AnimManager;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.data.FakeMediaStore;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.photos.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app as the device starts it: the real application, the device's media store with its
 * photos, and the screens built from their intents.
 */
public final class StartRig {
    /**
     * The test's application, which the Config annotation sets; the cast fails for any application
     * not derived from ThorGalleryApplication.
     */
    public final ThorGalleryApplication app = (ThorGalleryApplication) RuntimeEnvironment.getApplication();
    /**
     * Installed when the rig is constructed, before any screen starts, so screens query the fake
     * store.
     */
    public final FakeMediaStore mediaStore = FakeMediaStore.install();
    /**
     * DCIM/Camera under external storage; photos written here fall in the camera folder.
     */
    public final String camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").getPath();

    public StartRig() {
        // Lets launchers skip the welcome flow by default.
        firstRunDone(true);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /**
     * The camera's photo a.jpg, a JPEG of the size in the colour, in the media store.
     */
    public File cameraPhoto(int width, int height, int color) throws IOException {
        // Always record id 1, taken at 1000 ms in bucket 7, so it collides with any other record
        // of id 1 a test adds.
        File photo = jpeg(new File(camera, "a.jpg"), width, height, color);
        mediaStore.add(1, photo.getPath(), 1000L, 1, 7, null);
        return photo;
    }

    /**
     * An upright photo in the colour at the path, taken at the time, in the media store (Robolectric's
     * bitmaps lose their pixels when turned).
     */
    public void photo(long id, String path, long takenMs, long bucket, int color) throws IOException {
        jpeg(new File(path), 40, 30, color);
        // The seconds column is derived from the milliseconds (3000 ms gives 3); orientation 0
        // keeps the image upright.
        mediaStore.add(id, path, takenMs, takenMs / 1000, bucket, null).put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
    }

    private static File jpeg(File file, int width, int height, int color) throws IOException {
        // Creates missing folders such as DCIM/Camera, since FileOutputStream fails when the
        // parent folder is missing.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One flat colour, so the center pixel alone identifies the photo.
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public void firstRunDone(boolean done) {
        // commit writes synchronously, so the flag is stored before the next screen starts and
        // reads it.
        app.getSharedPreferences("galleryKindleSharedPrefs", Context.MODE_PRIVATE).edit().putBoolean("started_ftue_flag", done).commit();
    }

    public <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible; idling
        // the main looper afterwards runs the work those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        GalleryRig.idleMain();
        return controller;
    }

    /**
     * Runs the animations as the GL thread does each frame, 50 ms apart, until the condition holds.
     */
    public static void awaitFrames(final Callable<Boolean> done) throws Exception {
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Advancing the fake clock 50 ms on each poll moves time-based animations forward
                // as real frames would.
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                AnimManager.getInstance().run();
                return done.call();
            }
        });
    }

    /**
     * Runs the views until the view manager shows the number of items, and returns them.
     */
    public static List<MediaItem> awaitItems(final ViewManager viewManager, final int count) throws Exception {
        awaitFrames(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MediaItemCollection items = viewManager.getMediaItemCollection();
                // A null collection means nothing has loaded yet; the size must match exactly, so
                // extra items also keep it waiting.
                return items != null && items.getMediaItems().size() == count;
            }
        });
        // A copy, so later loads do not change the list the caller holds.
        return new ArrayList<MediaItem>(viewManager.getMediaItemCollection().getMediaItems());
    }

    /**
     * Clicks the left panel's entry.
     */
    public static void clickPanelEntry(Activity screen, String title) {
        // Every child of the left panel's content is cast to TextView; a child of another type
        // throws.
        SidePanelLayout sidePanel = (SidePanelLayout) screen.findViewById(R.id.sidePanelLayout);
        ViewGroup pane = (ViewGroup) sidePanel.getLeftPanel().getContent();
        for (int i = 0; i < pane.getChildCount(); i++) {
            if (((TextView) pane.getChildAt(i)).getText().toString().equals(title)) {
                pane.getChildAt(i).performClick();
                // Runs the click's posted work before the caller continues.
                GalleryRig.idleMain();
                return;
            }
        }
        throw new AssertionError("No entry " + title);
    }

    /**
     * The user selects each media item of the grid: a long tap on the first, a tap on each other.
     */
    public static void selectAll(ViewManager viewManager) {
        Layout grid = viewManager.getCurrentLayout();
        // The first photo needs a long tap to start selection, and plain taps add the photos after
        // it; dividers and other non-photo drawables are skipped, and each gesture must report
        // that it was handled.
        boolean selecting = false;
        for (int i = 0; i < grid.getItemCount(); i++) {
            if (grid.getItem(i) instanceof MediaItemDrawable) {
                float[] center = ViewRig.centerOf(grid, i);
                assertTrue(selecting ? viewManager.getController().onTap(center[0], center[1])
                        : viewManager.getController().onLongTap(center[0], center[1]));
                selecting = true;
            }
        }
    }

    public static ViewManager viewManager(com.amazon.gallery.foundation.utils.di.BeanAwareActivity screen) {
        // Looks up the screen's view manager bean.
        return screen.getBean(Keys.VIEW_MANAGER);
    }
}
