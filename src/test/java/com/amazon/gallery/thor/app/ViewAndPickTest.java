/*
 * Starts the viewer and the launcher from outside intents: viewing another app's file, viewing a
 * media-store image with and without a locked keyguard, and picking an image for a result. Each
 * test gets a rig whose store holds two camera records with no files behind them: a.jpg at 1000 ms
 * and b.jpg at 2000 ms, both in bucket 7. Screens are started through StartRig and checked through
 * their view manager, its layout and the activity's result.
 */
package com.amazon.gallery.thor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.DividerDrawable;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.gallery.thor.app.activity.ThorViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Another app's view of an image, the camera's review on a locked device, and picking an image
 * for another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class ViewAndPickTest {
    /**
     * A new rig per test.
     */
    private StartRig rig;

    @Before
    public void setUp() {
        rig = new StartRig();
        rig.mediaStore.add(1, rig.camera + "/a.jpg", 1000L, 1, 7, null);
        rig.mediaStore.add(2, rig.camera + "/b.jpg", 2000L, 2, 7, null);
    }

    @Test
    public void anotherAppsImageOpensAloneInTheViewer() throws Exception {
        // A file outside the media store, so the viewer must build its single item from the URI
        // itself.
        File image = new File(rig.app.getExternalFilesDir(null), "sent.jpg");
        // 320 by 200, so the item's width can be checked against the file.
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ThorViewActivity viewer = rig.start(ThorViewActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(image), "image/jpeg")).get();

        ViewManager viewManager = StartRig.viewManager(viewer);
        // The viewer shows just this one item rather than the library.
        MediaItem shown = StartRig.awaitItems(viewManager, 1).get(0);
        // The item's local path keeps the file URI string, not a plain path.
        assertEquals(Uri.fromFile(image).toString(), shown.getLocalPath());
        assertEquals(320, shown.getWidth());
        // The view descriptor points at the shown item, so the viewer opens on it.
        assertEquals(shown.getObjectId(), viewManager.getViewDescriptor().mediaItem);
    }

    @Test
    public void aMediaStoreImageOpensAmongTheDevicesItemsAndAloneOnALockedDevice() throws Exception {
        // Unlike the file case, this image must already be in the app's store, so the store is
        // synced first.
        rig.app.getBeanFactory().getBean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStore();
        // Id 2 is the record for b.jpg.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/images/media/2"), "image/jpeg");
        ViewManager unlocked = StartRig.viewManager(rig.start(ThorViewActivity.class, view).get());
        // Both camera records load, and b.jpg comes first because it is newer (2000 ms against
        // 1000 ms).
        List<MediaItem> shown = StartRig.awaitItems(unlocked, 2);
        assertEquals(rig.camera + "/b.jpg", shown.get(0).getLocalPath());
        assertEquals(shown.get(0).getObjectId(), unlocked.getViewDescriptor().mediaItem);
        // The viewer opens on that item in single view, not in the grid.
        assertTrue(unlocked.isInSingleView());

        KeyguardManager keyguard = (KeyguardManager) rig.app.getSystemService(Context.KEYGUARD_SERVICE);
        // The shadow keyguard now reports restricted input mode, and the same intent loads only
        // the requested image.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        shown = StartRig.awaitItems(StartRig.viewManager(rig.start(ThorViewActivity.class, view).get()), 1);
        assertEquals(rig.camera + "/b.jpg", shown.get(0).getLocalPath());
    }

    @Test
    public void aPickReturnsTheTappedImageAndBackCancels() throws Exception {
        // The store is not synced before this pick, yet the launcher must still reach both
        // records.
        ThorLauncherActivity picker = rig.start(ThorLauncherActivity.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).get();
        ViewManager viewManager = StartRig.viewManager(picker);
        StartRig.awaitItems(viewManager, 2);
        Layout grid = viewManager.getCurrentLayout();
        // Index 0 is the newest item, b.jpg.
        float[] first = ViewRig.centerOf(grid, 0);
        viewManager.getController().onTap(first[0], first[1]);
        GalleryRig.idleMain();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The result carries the media-store URI of record 2 and the image's MIME type, and the
        // picker finishes.
        assertEquals("content://media/external/images/media/2", result.getData().toString());
        assertEquals("image/jpeg", result.getType());
        assertTrue(picker.isFinishing());

        ThorLauncherActivity cancelled = rig.start(ThorLauncherActivity.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).get();
        // Going back without a choice cancels and finishes.
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    /** A double tap on the picker's date divider picks nothing and leaves the picker open. */
    @Test
    public void aDoubleTapOnADateDividerPicksNothing() throws Exception {
        ThorLauncherActivity picker = rig.start(ThorLauncherActivity.class,
                new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/image")).get();
        ViewManager viewManager = StartRig.viewManager(picker);
        StartRig.awaitItems(viewManager, 2);
        // With this MIME type the layout's first item is a date divider; the test waits for it
        // before tapping.
        GalleryRig.await(() -> viewManager.getCurrentLayout().getItem(0) instanceof DividerDrawable);
        float[] divider = ViewRig.centerOf(viewManager.getCurrentLayout(), 0);
        viewManager.getController().onDoubleTap(divider[0], divider[1]);
        GalleryRig.idleMain();

        // No result is set, and the picker stays open.
        assertNull(shadowOf(picker).getResultIntent());
        assertFalse(picker.isFinishing());
    }
}
