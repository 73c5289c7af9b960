/*
 * Runs the photo edit round trip between the launcher and the editor activity. Each test starts
 * from one camera photo, a.jpg, 320 by 200 pixels, written to disk. The launcher starts the editor
 * for a result; the test builds the editor from that intent, presses its confirm or cancel button,
 * and hands the editor's result back to the launcher with receiveResult. Before that result
 * arrives, the test adds the saved copy to the fake media store so the launcher can find and show
 * it. A nested application writes child-profile secure settings before startup for the child test.
 */
package com.amazon.gallery.thor.app.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;

import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.actions.EditMediaItemAction;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.aviary.android.feather.FeatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Editing a photo in the editor: the edit is saved as a new photo and shown; in FreeTime a tap
 * opens the editor with the child's tools and maturity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class, shadows = ScanningMediaScanner.class)
public class EditTest {
    /**
     * A new rig per test, with no extra records, so the store holds only the photo from setUp.
     */
    private StartRig rig;
    private File photo;

    @Before
    public void setUp() throws Exception {
        rig = new StartRig();
        // The JPEG has no alpha channel, so only sizes and files are checked here, never colours.
        photo = rig.cameraPhoto(320, 200, Color.TRANSPARENT);
    }

    /** Runs the main looper until the screen starts an activity for a result, and returns it. */
    static ShadowActivity.IntentForResult awaitStarted(final Activity screen) throws Exception {
        // A one-element array lets the anonymous callable hand the found intent back out;
        // getNextStartedActivityForResult removes what it returns, so a later call sees nothing.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(screen).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** The center of the layout's first photo, past the timeline's dividers. */
    static float[] photoCenter(Layout layout) {
        int index = 0;
        // Skips dividers up to the first photo drawable; the layout must hold at least one photo.
        while (!(layout.getItem(index) instanceof MediaItemDrawable)) {
            index++;
        }
        return ViewRig.centerOf(layout, index);
    }

    @Test
    public void anEditedPhotoIsSavedAsANewPhotoAndShown() throws Exception {
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        final ViewManager viewManager = StartRig.viewManager(launcher);
        // One record in the store gives one item.
        List<MediaItem> items = StartRig.awaitItems(viewManager, 1);
        // The edit action is run directly from the action registry, not from a menu.
        launcher.getBean(Keys.ACTION_REGISTRY).getAction(EditMediaItemAction.class).execute(items);
        ShadowActivity.IntentForResult edit = awaitStarted(launcher);
        assertEquals(FeatherActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Outside a child profile, the editor is started with adult maturity.
        assertEquals("ADULT", edit.intent.getStringExtra("maturity"));

        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit.intent).setup().get();
        // button1 is the editor's confirm button, which sets RESULT_OK.
        editor.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The media scanner adds the saved file to the media store.
        final File edited = new File(rig.camera, "a.jpg_edited.jpg");
        // Added as record 2 at 2000 ms before the result is delivered, so the launcher finds the
        // copy when it handles the result.
        rig.mediaStore.add(2, edited.getPath(), 2000L, 2, 7, null);
        // Delivers the editor's result to the launcher as onActivityResult would on a device.
        shadowOf(launcher).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The launcher must open on a photo once it has handled the result.
                return viewManager.getViewDescriptor().mediaItem != null;
            }
        });
        MediaItem shown = rig.app.getBeanFactory().getBean(Keys.MEDIA_ITEM_DAO).getItemById(viewManager.getViewDescriptor().mediaItem);
        assertEquals(edited.getPath(), shown.getLocalPath());
        // The edit keeps the original's 320-pixel width, and the original file is left in place.
        assertEquals(320, BitmapFactory.decodeFile(edited.getPath()).getWidth());
        assertTrue(photo.exists());
    }

    /**
     * The app started in a child's FreeTime profile.
     */
    public static final class ChildProfileApp extends ThorGalleryApplication {
        /**
         * The secure settings are written before super.onCreate, so the application already sees a
         * child profile while it starts up.
         */
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), "USER_ROLE", "CHILD");
            Settings.Secure.putString(getContentResolver(), "SAFEMODE_EXPERIENCE", "KFT");
            super.onCreate();
        }
    }

    @Test
    @Config(application = ChildProfileApp.class)
    public void inFreeTimeATapOpensTheEditorWithTheChildsToolsAndCancelSavesNothing() throws Exception {
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        ViewManager viewManager = StartRig.viewManager(launcher);
        StartRig.awaitItems(viewManager, 1);
        // A month divider is no photo: its tap opens nothing.
        float[] divider = ViewRig.centerOf(viewManager.getCurrentLayout(), 0);
        viewManager.getController().onTap(divider[0], divider[1]);
        GalleryRig.idleMain();
        // The divider tap started nothing.
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        float[] first = photoCenter(viewManager.getCurrentLayout());
        viewManager.getController().onTap(first[0], first[1]);
        // In a child profile, a tap on a photo opens the editor directly.
        ShadowActivity.IntentForResult edit = awaitStarted(launcher);
        assertEquals("FREETIME", edit.intent.getStringExtra("maturity"));
        // Only these five tools, in this order.
        assertArrayEquals(new String[] {"CROP", "ADJUST", "STICKERS", "TEXT", "DRAWING"}, edit.intent.getStringArrayExtra("tools-list"));

        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit.intent).setup().get();
        // button2 is the cancel button.
        editor.findViewById(android.R.id.button2).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        shadowOf(launcher).receiveResult(edit.intent, Activity.RESULT_CANCELED, shadowOf(editor).getResultIntent());
        GalleryRig.idleMain();
        // Only a.jpg remains in the camera folder, so cancelling wrote no copy.
        assertEquals(1, photo.getParentFile().list().length);
    }
}
