/*
 * Checks the print button, the folder list's camera button and demo mode. setUp places one 320×200
 * transparent photo in the camera folder. selectThePhoto starts the launcher, waits for that item
 * and long-taps it, so the print and edit actions have one selected photo. The print test waits
 * for the print screen's intent and its page file. The demo test sets Settings.Global
 * device_demo_mode to 1 and expects a dialog instead of any started activity.
 */
package com.amazon.gallery.thor.app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.dialog.AmazonNoAccountDialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;

import com.amazon.device.print.PrintActivity;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorCollectionListActivity;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.photos.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Printing the selected photos, opening the camera, and the actions a store's demo unit refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class PrintCameraDemoTest {
    private StartRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new StartRig();
        rig.cameraPhoto(320, 200, Color.TRANSPARENT);
    }

    /** Starts the launcher and selects its photo with a long tap. */
    private ThorLauncherActivity selectThePhoto() throws Exception {
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        ViewManager viewManager = StartRig.viewManager(launcher);
        StartRig.awaitItems(viewManager, 1);
        float[] center = EditTest.photoCenter(viewManager.getCurrentLayout());
        // The assertion needs the controller to handle the long tap. idleMain then runs the
        // main-thread work it queued before print_button is looked up.
        assertTrue(viewManager.getController().onLongTap(center[0], center[1]));
        GalleryRig.idleMain();
        return launcher;
    }

    @Test
    public void theSelectedPhotoGoesToThePrintScreen() throws Exception {
        final ThorLauncherActivity launcher = selectThePhoto();
        launcher.findViewById(R.id.print_button).performClick();
        // A one-element array lets the polling callback hand out the intent, since an anonymous
        // class can only read effectively final locals.
        final Intent[] print = new Intent[1];
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                print[0] = shadowOf(launcher).getNextStartedActivity();
                return print[0] != null;
            }
        });
        assertEquals(PrintActivity.class.getName(), print[0].getComponent().getClassName());
        // PAGES holds one file path per page. One photo is selected, so there is one page, and its
        // file must not be empty.
        List<String> pages = print[0].getStringArrayListExtra("com.amazon.device.print.PAGES");
        assertEquals(1, pages.size());
        assertTrue(new File(pages.get(0)).length() > 0);
    }

    @Test
    public void theCameraButtonOpensTheCamera() {
        ThorCollectionListActivity folders = rig.start(ThorCollectionListActivity.class,
                new Intent().putExtra("tagType", TagType.LOCAL_FOLDER.toString())).get();
        folders.findViewById(R.id.camera_button).performClick();

        Intent camera = shadowOf(folders).getNextStartedActivity();
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());
        assertEquals("com.amazon.camera", camera.getPackage());
    }

    @Test
    public void aDemoUnitRefusesPrintAndEdit() throws Exception {
        Settings.Global.putInt(rig.app.getContentResolver(), "device_demo_mode", 1);
        ThorLauncherActivity launcher = selectThePhoto();
        launcher.findViewById(R.id.print_button).performClick();
        GalleryRig.idleMain();
        Dialog warning = ShadowDialog.getLatestDialog();
        // In demo mode the print click shows an AmazonNoAccountDialog rather than the print
        // screen.
        assertTrue(warning instanceof AmazonNoAccountDialog && warning.isShowing());
        warning.dismiss();

        List<MediaItem> selected = StartRig.viewManager(launcher).getSelectedItems();
        // The edit action is run straight from the registry on the photo that is still selected,
        // as its button would run it.
        launcher.getBean(Keys.ACTION_REGISTRY).getAction(EditMediaItemAction.class).execute(selected);
        GalleryRig.idleMain();
        // A new dialog instance is showing, and neither action started an activity.
        assertTrue(ShadowDialog.getLatestDialog() != warning && ShadowDialog.getLatestDialog() instanceof AmazonNoAccountDialog);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
