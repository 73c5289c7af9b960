/*
 * Checks which header buttons the launcher shows in each view and what they start. setUp puts
 * three photos in the media store, two in the camera folder and one in Download, and then starts
 * the launcher. awaitButton runs frames until a header button reaches the wanted visibility,
 * because the header changes over later frames. Each test clicks a button and reads the next
 * started intent from the launcher's shadow. It then moves to another view and waits for the
 * button to hide.
 */
package com.amazon.gallery.thor.app.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;

import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorCollectionListActivity;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.gallery.thor.app.activity.ThorSlideShowActivity;
import com.amazon.photos.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The launcher's header buttons: the slideshow of the collection shown and the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class HeaderTest {
    private StartRig rig;
    private ThorLauncherActivity launcher;
    private ViewManager viewManager;

    @Before
    public void setUp() throws Exception {
        rig = new StartRig();
        rig.mediaStore.add(1, rig.camera + "/a.jpg", 1000L, 1, 7, null);
        rig.mediaStore.add(2, rig.camera + "/b.jpg", 3000L, 3, 7, null);
        rig.mediaStore.add(3, "/sdcard/Download/c.jpg", 2000L, 2, 8, null);
        launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        viewManager = StartRig.viewManager(launcher);
    }

    /**
     * Runs the views until the header's button shows or hides, and returns it.
     */
    public static View awaitButton(final ThorLauncherActivity screen, final int id, final int visibility) throws Exception {
        // The button is looked up again on every frame, and once more for the return value, rather
        // than being held from an earlier lookup.
        StartRig.awaitFrames(() -> screen.findViewById(R.id.header_action_bar).findViewById(id).getVisibility() == visibility);
        return screen.findViewById(R.id.header_action_bar).findViewById(id);
    }

    @Test
    public void theSlideshowButtonPlaysTheCollectionShownAndHidesOnAnEmptyOne() throws Exception {
        awaitButton(launcher, R.id.slideshow_button, View.VISIBLE).performClick();
        Intent slideshow = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ThorSlideShowActivity.class.getName(), slideshow.getComponent().getClassName());
        // The starting view is all photos, so the slideshow is asked for the ALLPHOTOS album.
        assertEquals("ALLPHOTOS", slideshow.getStringExtra("ALBUM_ID"));

        StartRig.clickPanelEntry(launcher, "Videos");
        // No videos were added, so the Videos view is empty and the slideshow button must hide.
        awaitButton(launcher, R.id.slideshow_button, View.GONE);

        StartRig.clickPanelEntry(launcher, "Device Folders");
        ThorCollectionListActivity folders = rig.start(ThorCollectionListActivity.class,
                shadowOf(launcher).getNextStartedActivity()).get();
        GridView grid = (GridView) folders.findViewById(R.id.gridView);
        // The first folder's tag is kept so its object ID can be compared with the slideshow's
        // ALBUM_ID.
        Tag folder = (Tag) grid.getAdapter().getItem(0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Clicking a folder starts a new launcher for it, with its own header and its own list of
        // started intents.
        ThorLauncherActivity folderView = rig.start(ThorLauncherActivity.class, shadowOf(folders).getNextStartedActivity()).get();
        awaitButton(folderView, R.id.slideshow_button, View.VISIBLE).performClick();
        assertEquals(folder.getObjectId().toString(), shadowOf(folderView).getNextStartedActivity().getStringExtra("ALBUM_ID"));
    }

    @Test
    public void theCameraButtonOpensTheCameraAndHidesInASingleItemAndWithoutACamera() throws Exception {
        awaitButton(launcher, R.id.camera_button, View.VISIBLE).performClick();
        Intent camera = shadowOf(launcher).getNextStartedActivity();
        // The camera button asks the com.amazon.camera package for a still image.
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());
        assertEquals("com.amazon.camera", camera.getPackage());

        float[] first = EditTest.photoCenter(viewManager.getCurrentLayout());
        // A tap on the photo opens it on its own, and the camera button must hide there.
        viewManager.getController().onTap(first[0], first[1]);
        awaitButton(launcher, R.id.camera_button, View.GONE);

        // Back in the grid, whose sort button shows, on a device without a camera.
        shadowOf(rig.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        launcher.onBackPressed();
        // The camera button is already GONE in the single view, so waiting on it would pass at
        // once. The sort button showing marks the grid's header as rebuilt before the camera
        // check.
        awaitButton(launcher, R.id.menu_sort, View.VISIBLE);
        assertEquals(View.GONE, launcher.findViewById(R.id.header_action_bar).findViewById(R.id.camera_button).getVisibility());
    }
}
