/*
 * Runs the launcher activity on a start rig with a capabilities system property set, and feeds it
 * stylus motion events made by event. One test hovers the pen, with its primary button held, over
 * the photo in the grid, and waits for that file's URI on the clipboard. The other opens the photo
 * in single view and hovers until the note overlay shows. It then draws a stroke and saves. It
 * checks the new item, its pixels, the unchanged original, and that the copy action puts the saved
 * file on the clipboard.
 */
package com.amazon.gallery.thor.app.actions;

import static com.amazon.gallery.framework.gallery.GalleryRig.assertColor;
import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.gallery.thor.nitro.SendToClipboardAction;
import com.amazon.nitro.note.view.NoteView;
import com.amazon.photos.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * A note written with the pen on a photo is saved as a new photo, which the copy action sends to
 * the clipboard; the pen's button over a photo in the grid copies it too. Native graphics, so that
 * the ink is drawn over the photo and not in its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class, shadows = ScanningMediaScanner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenNoteTest {

    @After
    public void tearDown() {
        // The property belongs to the whole JVM, so it is cleared to keep later tests from seeing
        // it.
        System.clearProperty("fireos.capabilities");
    }

    /** An event of the pen: one pointer whose tool is a stylus. */
    private static MotionEvent event(int action, float x, float y) {
        MotionEvent.PointerProperties pen = new MotionEvent.PointerProperties();
        pen.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        long now = SystemClock.uptimeMillis();
        // One pointer, with down time and event time both now. Meta state, button state, device
        // id, edge flags and flags are all 0, precision is 1, and the source is a stylus.
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {pen}, new MotionEvent.PointerCoords[] {at},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
    }

    /**
     * Waits until the clipboard holds a primary clip, then returns that clip.
     */
    private static ClipData awaitClip(Context context) throws Exception {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clipboard.hasPrimaryClip();
            }
        });
        return clipboard.getPrimaryClip();
    }

    @Test
    public void theStylusButtonOverAPhotoInTheGridCopiesIt() throws Exception {
        // Set before the activity starts.
        System.setProperty("fireos.capabilities", "NITRO,AMAZON_CLIPBOARD");
        StartRig rig = new StartRig();
        rig.mediaStore.add(1, rig.camera + "/a.jpg", 1000L, 1, 7, null);
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        ViewManager viewManager = StartRig.viewManager(launcher);
        // Waits until the view manager shows the one item.
        StartRig.awaitItems(viewManager, 1);
        float[] center = EditTest.photoCenter(viewManager.getCurrentLayout());
        // A hover move at the photo's centre with the stylus primary button held, sent to the
        // surface view as a generic motion event.
        MotionEvent sip = event(MotionEvent.ACTION_HOVER_MOVE, center[0], center[1]);
        sip.setButtonState(MotionEvent.BUTTON_STYLUS_PRIMARY);
        ((View) launcher.getBean(Keys.SURFACE_VIEW)).dispatchGenericMotionEvent(sip);

        ClipData clip = awaitClip(launcher);
        // The clip holds the file URI of the camera photo.
        assertEquals(Uri.fromFile(new File(rig.camera, "a.jpg")), clip.getItemAt(0).getUri());
    }

    @Test
    public void aNoteIsSavedOnThePhotoAndCopiedToTheClipboard() throws Exception {
        System.setProperty("fireos.capabilities", "NITRO,AMAZON_CLIPBOARD");
        StartRig rig = new StartRig();
        // A 640 by 480 plain blue photo; the pixel checks below rely on this size and colour.
        File photo = rig.cameraPhoto(640, 480, Color.BLUE);
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        final ViewManager viewManager = StartRig.viewManager(launcher);
        StartRig.awaitItems(viewManager, 1);
        float[] center = EditTest.photoCenter(viewManager.getCurrentLayout());
        viewManager.getController().onTap(center[0], center[1]);
        // Waits until the layout becomes SINGLE.
        StartRig.awaitFrames(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewManager.getLayoutType() == LayoutType.SINGLE;
            }
        });
        // Kept to tell when the view moves on to the saved photo.
        final ObjectID original = viewManager.getViewDescriptor().mediaItem;

        // The pen hovers over the photo: the note view opens on it once the photo has the focus.
        final View surface = launcher.getBean(Keys.SURFACE_VIEW);
        final NoteView note = (NoteView) launcher.findViewById(R.id.nitro_overlay_container_inflatedId);
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new hover is sent on every check, so hovers before the photo has the focus are
                // not the only ones.
                surface.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, center[0], center[1]));
                return note.getVisibility() == View.VISIBLE;
            }
        });
        GalleryRig.idleMain();
        // A stroke across the middle of the photo.
        note.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, note.getHeight() / 2));
        // The stroke runs from the left edge to the right edge at half height. With the note over
        // the 480-pixel-high photo, it crosses row 240, the row checked below.
        note.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, note.getWidth() / 2, note.getHeight() / 2));
        note.dispatchTouchEvent(event(MotionEvent.ACTION_UP, note.getWidth(), note.getHeight() / 2));

        // The media scanner adds the saved file to the media store.
        File noted = new File(rig.camera, "a.jpg_edited.jpg");
        // Given row id 2 before save is clicked.
        rig.mediaStore.add(2, noted.getPath(), 2000L, 2, 7, null);
        launcher.findViewById(R.id.save_button).performClick();
        // Waits until the descriptor holds a different item, the saved one.
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !original.equals(viewManager.getViewDescriptor().mediaItem);
            }
        });
        // The saved item is read from the media item DAO bean and has the new file as its path.
        MediaItem saved = rig.app.getBeanFactory().getBean(Keys.MEDIA_ITEM_DAO).getItemById(viewManager.getViewDescriptor().mediaItem);
        assertEquals(noted.getPath(), saved.getLocalPath());
        // On the stroke the ink, beside it the photo; the original stays as it was.
        Bitmap inked = BitmapFactory.decodeFile(noted.getPath());
        // (320, 240) lies on the stroke and is black. (320, 120), a quarter of the way down, is
        // off the stroke and still blue.
        assertColor(Color.BLACK, inked.getPixel(320, 240));
        assertColor(Color.BLUE, inked.getPixel(320, 120));
        assertColor(Color.BLUE, BitmapFactory.decodeFile(photo.getPath()).getPixel(320, 240));

        // The copy action is run directly on the saved item.
        ThorActionFactory.createThorAction(launcher, SendToClipboardAction.class).execute(Collections.singletonList(saved));
        assertEquals(Uri.fromFile(noted), awaitClip(launcher).getItemAt(0).getUri());
    }
}
