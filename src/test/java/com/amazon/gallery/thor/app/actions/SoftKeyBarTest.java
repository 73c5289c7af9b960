/*
 * Drives the launcher under Robolectric with one blue camera photo and checks the soft key bar
 * taken from the "softkeybar" system service. Keys 1 and 6 must be absent on the grid, appear once
 * a tap opens the photo out of the collection layout, and leave again after back. Pressing key 1
 * or 6 must open an alert dialog whose title or message is checked. Every test relies on the setup
 * having waited for the one item, since openThePhoto taps it in the current layout.
 */
package com.amazon.gallery.thor.app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;

import com.amazon.android.softkey.SoftkeyBar;
import com.amazon.android.softkey.SoftkeyBarManager;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.photos.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The device's soft keys on the launcher's open photo: share and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class SoftKeyBarTest {
    private StartRig rig;
    private ThorLauncherActivity launcher;
    private ViewManager viewManager;

    @Before
    public void startTheLauncher() throws Exception {
        rig = new StartRig();
        rig.cameraPhoto(320, 200, Color.BLUE);
        launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        viewManager = StartRig.viewManager(launcher);
        StartRig.awaitItems(viewManager, 1);
        GalleryRig.idleMain();
    }

    private void openThePhoto() throws Exception {
        // The tap lands on the photo's centre in the current layout's coordinates, and the wait
        // ends only when the layout type is no longer a collection, that is, when the single item
        // is open.
        float[] photo = EditTest.photoCenter(viewManager.getCurrentLayout());
        viewManager.getController().onTap(photo[0], photo[1]);
        StartRig.awaitFrames(() -> !viewManager.getCurrentLayout().getType().isCollection());
        GalleryRig.idleMain();
    }

    private SoftkeyBar bar() {
        // The manager is looked up from the app on each call rather than kept in a field, so each
        // check reads the bar as it stands.
        return ((SoftkeyBarManager) rig.app.getSystemService("softkeybar")).getSoftkeyBar();
    }

    private AlertDialog press(int key) throws Exception {
        openThePhoto();
        // The key is pressed only once it is on the bar. Idling the main looper afterwards lets
        // work posted by the press run before the latest dialog is read.
        StartRig.awaitFrames(() -> bar().hasSoftkey(key));
        bar().press(key);
        GalleryRig.idleMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing or hidden dialog fails here, so callers can read its title or message
        // directly.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** The grid selects with a long tap: the keys show only on the photo, where they act. */
    @Test
    public void theKeysShowOnlyOnAnOpenPhoto() throws Exception {
        // Before any tap the launcher shows the grid, so neither key may be present.
        assertFalse(bar().hasSoftkey(1) || bar().hasSoftkey(6));
        openThePhoto();
        // The bar follows the view's state, which listeners hear of after the layout changes.
        StartRig.awaitFrames(() -> bar().hasSoftkey(1) && bar().hasSoftkey(6));
        launcher.onBackPressed();
        StartRig.awaitFrames(() -> viewManager.getCurrentLayout().getType().isCollection()
                && !bar().hasSoftkey(1) && !bar().hasSoftkey(6));
    }

    @Test
    public void theShareKeyStartsTheShareChooser() throws Exception {
        assertEquals(launcher.getString(R.string.adrive_gallery_common_dialog_send_single),
                shadowOf(press(1)).getTitle().toString());
    }

    @Test
    public void theSelectKeyAsksToDeleteIt() throws Exception {
        // The format argument 1 is the item count the confirmation names: the one open photo.
        assertEquals(launcher.getString(R.string.adrive_gallery_common_delete_confirmation, 1),
                shadowOf(press(6)).getMessage().toString());
    }
}
