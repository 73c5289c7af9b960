/*
 * Covers video playback started from the gallery and from the camera. setUp adds two videos to the
 * camera folder. play starts the launcher, asks the first video's thumbnail to play, and returns
 * the intent sent for a result after registering media info for its Uri with ShadowMediaPlayer.
 * prepare then gives the player screen a prepared MediaPlayer through its video view's listener.
 * The tests check the player's views and extras and the result it returns on a fling or a delete.
 * In the FreeTime case they also check that the gallery reloads with one item after receiving that
 * result.
 */
package com.amazon.gallery.thor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.video.PlaybackSettings;
import com.amazon.gallery.framework.gallery.video.ThumbnailDrawable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.photos.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/**
 * A video tapped in the gallery plays in the player screen, which tells the gallery where to go
 * on return; in FreeTime the player also deletes the video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class VideoPlaybackTest {
    private StartRig rig;
    /**
     * Kept so the FreeTime test can pause and resume the launcher around delivering the player's
     * result.
     */
    private ActivityController<ThorLauncherActivity> gallery;
    private ThorLauncherActivity launcher;
    private ViewManager viewManager;
    private MediaItem video;

    @Before
    public void setUp() {
        rig = new StartRig();
        rig.mediaStore.add(1, rig.camera + "/a.mp4", 1000L, 1, 7, 90500L);
        rig.mediaStore.add(2, rig.camera + "/b.mp4", 2000L, 2, 7, 4000L);
    }

    /**
     * Opens the gallery and plays its first video as a tap on its play overlay does; returns the
     * intent sent.
     */
    private Intent play() throws Exception {
        gallery = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        launcher = gallery.get();
        viewManager = StartRig.viewManager(launcher);
        StartRig.awaitItems(viewManager, 2);
        // Item 0 is the date divider.
        video = ((ThumbnailDrawable) viewManager.getCurrentLayout().getItem(1)).getMediaItem();
        // The assertion needs requestPlay to accept the request. The intent is then read from the
        // launcher's list of activities started for a result.
        assertTrue(((ThumbnailDrawable) viewManager.getCurrentLayout().getItem(1)).requestPlay(new PlaybackSettings(NavDirection.IN)));
        GalleryRig.idleMain();
        Intent sent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Registers media info of 4000 ms duration and no preparation delay, keyed on the Uri the
        // player opens, so prepare can use that Uri as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rig.app, sent.getData()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        return sent;
    }

    private static void prepare(ThorVideoPlaybackActivity player, Uri uri) throws Exception {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(player, uri);
        mediaPlayer.prepare();
        // Calls the video view's own prepared listener with the prepared player. The first test's
        // loading and breadcrumb checks depend on this call.
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        GalleryRig.idleMain();
    }

    @Test
    public void aVideoPlaysWithItsItemAndAFlingTellsTheGalleryTheDirection() throws Exception {
        Intent sent = play();
        assertEquals(ThorVideoPlaybackActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(video.getObjectId().toString(), sent.getStringExtra("OBJECT_ID"));

        ThorVideoPlaybackActivity player = rig.start(ThorVideoPlaybackActivity.class, sent).get();
        prepare(player, sent.getData());
        assertEquals(View.GONE, player.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.chrome_breadcrumb_bar).getVisibility());
        assertEquals(sent.getData().toString(), shadowOf(player.videoView).getVideoURIString());

        View screen = player.videoView;
        long t = SystemClock.uptimeMillis();
        // A horizontal swipe at y 300 from x 600 to x 100 over 40 ms, 500 pixels leftward, which
        // the player is expected to take as a fling to the LEFT.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 350, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(player.isFinishing());
        // Finishing with RESULT_OK and POST_NAV_DIRECTION tells the gallery which way to move on
        // return.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals("LEFT", shadowOf(player).getResultIntent().getStringExtra("POST_NAV_DIRECTION"));
    }

    @Test
    public void theCameraOpensAFileVideoInThePlayer() throws Exception {
        // The camera hands the player its new video as a file:/ Uri, which has no authority.
        Uri file = Uri.parse(new File(rig.camera, "a.mp4").toURI().toString());
        // The CAMERA_ORIGIN extra marks the start as coming from the camera, and the breadcrumb
        // bar then stays hidden.
        Intent intent = new Intent(Intent.ACTION_VIEW, file).putExtra("com.amazon.camera.extra.CAMERA_ORIGIN", true);
        ThorVideoPlaybackActivity player = rig.start(ThorVideoPlaybackActivity.class, intent).get();
        assertEquals(file.toString(), shadowOf(player.videoView).getVideoURIString());
        assertEquals(View.GONE, player.findViewById(R.id.chrome_breadcrumb_bar).getVisibility());
    }

    @Test
    public void aSecondTapOnAVideosPlayPlaysItAgain() throws Exception {
        Intent first = play();
        ThumbnailDrawable thumbnail = (ThumbnailDrawable) viewManager.getCurrentLayout().getItem(1);
        assertTrue(thumbnail.requestPlay(new PlaybackSettings(NavDirection.IN)));
        GalleryRig.idleMain();
        // play already took the first started intent off the list, so this one comes from the
        // second tap.
        ShadowActivity.IntentForResult again = shadowOf(launcher).getNextStartedActivityForResult();
        assertNotNull("the second tap started no player", again);
        assertEquals(first.getComponent(), again.intent.getComponent());
        assertEquals(video.getObjectId().toString(), again.intent.getStringExtra("OBJECT_ID"));
    }

    @Test
    public void aFreeTimeVideoIsDeletedFromThePlayerAndTheGalleryRefreshes() throws Exception {
        // SAFEMODE_EXPERIENCE set to KFT is expected to make the gallery send the video to
        // FreetimeVideoPlaybackActivity.
        Settings.Secure.putString(rig.app.getContentResolver(), "SAFEMODE_EXPERIENCE", "KFT");
        Intent sent = play();
        assertEquals(FreetimeVideoPlaybackActivity.class.getName(), sent.getComponent().getClassName());

        FreetimeVideoPlaybackActivity player = rig.start(FreetimeVideoPlaybackActivity.class, sent).get();
        prepare(player, sent.getData());
        ((View) player.controller).findViewById(R.id.video_delete).performClick();
        // Confirms the delete dialog, after which the player is awaited until it finishes with its
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GalleryRig.await(() -> player.isFinishing());

        Intent result = shadowOf(player).getResultIntent();
        assertTrue(result.getBooleanExtra("SHOULD_REFRESH_LAYOUT", false));
        // Pausing, delivering the result and resuming reproduce the launcher coming back from the
        // player.
        gallery.pause();
        shadowOf(launcher).receiveResult(sent, Activity.RESULT_OK, result);
        gallery.resume();
        // The GL surface, back on screen, reports its size.
        Point size = new Point();
        launcher.getWindowManager().getDefaultDisplay().getRealSize(size);
        // Reports the real display size to the view manager, as the surface does once it is back
        // on screen.
        viewManager.onSizeChanged(size.x, size.y);
        // One of the two videos was deleted, so the reloaded gallery must show one item.
        StartRig.awaitItems(viewManager, 1);
    }
}
