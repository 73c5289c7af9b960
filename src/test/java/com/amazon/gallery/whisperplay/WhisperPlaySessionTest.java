/*
 * Runs WhisperRig sessions between the launcher and a TV receiver, with three photos added to an
 * album at 3000, 2000 and 1000 so the grid lists beach, dunes, sunset. Each test opens the
 * launcher, mostly connects through the picker, then acts on one side: taps in the grid, panel
 * views and the seek bar, or the TV's calls through rig.gallery(). It then waits for the other
 * side to reflect the change. Checks read what the TV recorded in received and calls, the AddPhoto
 * it was last shown, bytes downloaded from sent URLs, and the panel's views and drawables;
 * tearDown closes the rig after each test.
 */
package com.amazon.gallery.whisperplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.photos.R;
import com.amazon.photos.services.AddPhoto;
import com.amazon.photos.services.MediaType;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The gallery shows its photos and videos on a TV: the launcher's connection manager and panel,
 * the TV's receiver service and the app's WhisperPlay service, over the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class WhisperPlaySessionTest {
    /**
     * Each item gets distinct bytes, so a download can be matched to exactly one item by its
     * content.
     */
    private static final byte[] BEACH = {1, 2, 3};
    private static final byte[] DUNES = {4, 5, 6};
    private static final byte[] SUNSET = {7, 8, 9};
    private static final byte[] WAVES = {10, 11, 12};

    private WhisperRig rig;
    private String beach;
    private String dunes;
    private String sunset;

    @Before
    public void setUp() throws Exception {
        rig = new WhisperRig();
        // Newest first in the grid: beach, dunes, sunset.
        beach = rig.cloud.cloud.addPhoto(rig.album, "beach.jpg", BEACH, 512, 384, 3000);
        dunes = rig.cloud.cloud.addPhoto(rig.album, "dunes.jpg", DUNES, 512, 384, 2000);
        sunset = rig.cloud.cloud.addPhoto(rig.album, "sunset.jpg", SUNSET, 512, 384, 1000);
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole resource into memory for comparison with the bytes given to addPhoto or
        // addVideo.
        return IOUtils.toByteArray(new URL(url));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // A short name for GalleryRig.await, so the many waiting lambdas below stay readable.
        GalleryRig.await(condition);
    }

    private View panel(int id) {
        return rig.panel(id);
    }

    @Test
    public void thePickerListsTheReceiversThatDiscoveryFindsOrSaysThereAreNone() throws Exception {
        rig.open();
        ShadowAlertDialog picker = rig.openPicker();
        // With no TV yet the picker holds only a message, and the latest event reports no device
        // available.
        assertEquals("No devices found", picker.getMessage().toString());
        // Events are read from the tail, so only the most recent change counts.
        assertFalse(rig.events.get(rig.events.size() - 1).deviceAvailable);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        rig.tvArrives();
        assertTrue(rig.events.get(rig.events.size() - 1).deviceAvailable);
        picker = rig.openPicker();
        // The gallery's own service is not a receiver, and this device is left out.
        assertArrayEquals(new CharSequence[] {"Living room TV"}, picker.getItems());

        // Clicking the single listed receiver connects. The panel and its wait text then show
        // until an item is tapped.
        picker.clickOnItem(0);
        await(() -> rig.manager.isWhisperPlayModeEnabled());
        assertTrue(rig.events.get(rig.events.size() - 1).deviceConnected);
        assertEquals(View.VISIBLE, panel(R.id.whisper_play_container_inflatedId).getVisibility());
        assertEquals(View.VISIBLE, panel(R.id.whisperplay_wait_for_action_text).getVisibility());
    }

    @Test
    public void aPhotoTappedInTheGridIsShownOnTheTvAndInThePanel() throws Exception {
        rig.open();
        rig.connect();
        assertTrue(rig.tap(dunes));

        AddPhoto shown = rig.awaitShown(dunes);
        // In the newest-first grid dunes is second, at index 1, so beach is sent as its left
        // neighbour and sunset as its right.
        assertEquals(1, shown.photo.collectionIndex);
        assertEquals(MediaType.PHOTO, shown.photo.mediaType);
        assertEquals(beach, shown.leftPhoto.id);
        assertEquals(sunset, shown.rightPhoto.id);
        // The TV had no file of the photo, so it was sent again with its address in the cloud.
        assertEquals(Arrays.asList(dunes, dunes), rig.tv.received);
        assertArrayEquals(DUNES, download(shown.photo.url));
        // The panel shows the photo, between its neighbours.
        await(() -> panel(R.id.whisper_play_hero_image).getVisibility() == View.VISIBLE
                && panel(R.id.whisper_left_image).getVisibility() == View.VISIBLE
                && panel(R.id.whisper_right_image).getVisibility() == View.VISIBLE);
        // Once an item is shown, the wait text is hidden.
        assertEquals(View.GONE, panel(R.id.whisperplay_wait_for_action_text).getVisibility());
    }

    @Test
    public void reconnectingWhileAnItemIsOpenFullScreenShowsThatItem() throws Exception {
        rig.open();
        rig.connect();
        rig.tap(beach);
        rig.awaitShown(beach);
        // The user ends the session and opens the next item.
        rig.manager.whisperButtonClick();
        assertFalse(rig.manager.isWhisperPlayModeEnabled());
        // Without a session, the tap opens the item full screen in the SINGLE layout instead of
        // sending it.
        rig.tap(dunes);
        rig.awaitLayout(LayoutType.SINGLE);

        rig.openPicker().clickOnItem(0);
        // On reconnect the open item, dunes, is sent at its grid index, and the launcher returns
        // to the grid.
        assertEquals(1, rig.awaitShown(dunes).photo.collectionIndex);
        assertTrue(rig.manager.isWhisperPlayModeEnabled());
        rig.awaitLayout(LayoutType.GRID);
    }

    @Test
    public void theTvsRemoteCallsMoveThroughTheCollectionAndStopTheSlideshow() throws Exception {
        rig.open();
        rig.connect();
        rig.tap(beach);
        rig.awaitShown(beach);

        // nextPhoto and prevPhoto come from the TV side, and each move is confirmed by the item
        // the TV is next shown.
        rig.gallery().nextPhoto();
        assertEquals(1, rig.awaitShown(dunes).photo.collectionIndex);
        rig.gallery().prevPhoto();
        rig.awaitShown(beach);
        rig.gallery().prevPhoto();
        // Previous from the first item wraps to the last.
        assertEquals(2, rig.awaitShown(sunset).photo.collectionIndex);
        // A URL asked for at size 512 still serves sunset's own bytes.
        assertArrayEquals(SUNSET, download(rig.gallery().getUrl(sunset, 512).url));

        final ImageView slideshow = (ImageView) panel(R.id.slideshow_toggle);
        await(slideshow::isEnabled);
        // Clicking the enabled toggle starts a slideshow and swaps the icon to pause. The TV's
        // stopSlideshow must bring back the play icon.
        slideshow.performClick();
        assertEquals(R.drawable.wp_slideshow_pause_selector, shadowOf(slideshow.getDrawable()).getCreatedFromResId());
        rig.gallery().stopSlideshow();
        await(() -> shadowOf(slideshow.getDrawable()).getCreatedFromResId() == R.drawable.wp_slideshow_play_selector);
    }

    /**
     * Preorder depth-first search: it returns the view itself if it has the type, otherwise the
     * first match among its children in index order, otherwise null. With several matches, the
     * first in that order wins.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The launcher's session with the TV, which shows beach; the grid also holds a video, returned. */
    private String showBeachBesideAVideo() throws Exception {
        // The 60000 passed here is the value the seek bar's max is later expected to reach.
        String waves = rig.cloud.cloud.addVideo(rig.album, "waves.mp4", WAVES, 512, 288, 60000, 4000);
        rig.open();
        rig.connect();
        rig.tap(beach);
        rig.awaitShown(beach);
        return waves;
    }

    /**
     * A session from the launcher, with the app's own HTTP client, which the fling thread shares
     * with the panel's previews and the grid.
     */
    @Test
    public void aPhotoNextPreviousAndAVideosPauseSeekAndPlayFromThePanelReachTheTv() throws Exception {
        String waves = showBeachBesideAVideo();
        // The panel's right preview is the next item, its left one the previous.
        await(() -> panel(R.id.whisper_right_image).getVisibility() == View.VISIBLE);
        panel(R.id.whisper_right_image).performClick();
        // The right preview click sends dunes, the item after beach, and the left click then
        // returns to beach.
        rig.awaitShown(dunes);
        await(() -> panel(R.id.whisper_left_image).getVisibility() == View.VISIBLE);
        panel(R.id.whisper_left_image).performClick();
        rig.awaitShown(beach);

        rig.tap(waves);
        assertEquals(MediaType.VIDEO, rig.awaitShown(waves).photo.mediaType);
        // No ids are used to reach the seek bar's parts: the inner SeekBar and the first
        // ImageView, used as play/pause, are found by type.
        final WhisperPlaySeekBar seekBar = find(panel(R.id.media_controller_anchor), WhisperPlaySeekBar.class);
        final SeekBar bar = find(seekBar, SeekBar.class);
        final ImageView playPause = find(seekBar, ImageView.class);
        // The TV plays the video it was sent.
        rig.gallery().playVideo();
        // A max of 60000 together with the pause icon shows that the panel has taken in the TV's
        // playing state.
        await(() -> bar.getMax() == 60000 && shadowOf(playPause.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);
        playPause.performClick();
        await(() -> rig.tv.calls.contains("pause"));
        bar.setProgress(45000);
        // The listener is called by hand to stand for the end of a drag, and that call is what
        // sends seek:45000 to the TV.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        await(() -> rig.tv.calls.contains("seek:45000"));
        playPause.performClick();
        await(() -> rig.tv.calls.contains("play"));
        // Moving by hand stops a slideshow.
        assertEquals(Arrays.asList("stopSlideshow", "stopSlideshow", "pause", "seek:45000", "play"), rig.tv.calls);
    }

    @Test
    public void theTvsVideoStateShowsInThePanelAndIsKeptWhileTheLauncherIsAway() throws Exception {
        String waves = showBeachBesideAVideo();
        rig.tap(waves);
        AddPhoto shown = rig.awaitShown(waves);
        assertEquals(MediaType.VIDEO, shown.photo.mediaType);
        assertArrayEquals(WAVES, download(shown.photo.url));
        assertNotNull(shown.photo.thumb_url);

        final WhisperPlaySeekBar seekBar = find(panel(R.id.media_controller_anchor), WhisperPlaySeekBar.class);
        final SeekBar bar = find(seekBar, SeekBar.class);
        await(() -> seekBar.getVisibility() == View.VISIBLE && bar.getMax() == 60000);
        // The TV tells where its video stands.
        rig.gallery().pauseVideo();
        rig.gallery().seek(30000);
        await(() -> bar.getProgress() == 30000);
        rig.gallery().playVideo();
        final ImageView playPause = find(seekBar, ImageView.class);
        await(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);

        // The state is kept while the launcher is away, and its panel shows it again.
        rig.launcher.pause().resume();
        GalleryRig.idleMain();
        final SeekBar restored = find(panel(R.id.media_controller_anchor), SeekBar.class);
        await(() -> restored.getMax() == 60000 && restored.getProgress() >= 30000);
    }

    /** The album's collection as the launcher sends it while its view shows the album in the order. */
    private SortedCollection albumIn(MediaItemSortType sortType) {
        // The descriptor carries the album's tag and a sort type, and getCollection turns it into
        // the collection the launcher would send.
        ViewDescriptor view = new ViewDescriptor();
        view.setTag(rig.cloud.tagDao.getTagById(ObjectID.parseString(rig.album)));
        view.setMediaItemSortType(sortType);
        return WhisperPlayController.getCollection(view);
    }

    @Test
    public void theSameAlbumInAnotherOrderGivesItsItemsInThatOrder() throws Exception {
        rig.open();
        PhotosLocalFilePathHandler items = rig.manager.photosLocalFilePathHandler;
        // Newest first puts beach at index 0; oldest first puts sunset there.
        assertEquals(beach, items.getMediaItem(albumIn(MediaItemSortType.DATE_TAKEN_DESC), 0).getObjectId().toString());
        assertEquals(sunset, items.getMediaItem(albumIn(MediaItemSortType.DATE_TAKEN_ASC), 0).getObjectId().toString());
    }

    @Test
    public void anAlbumNotYetOnThisDeviceGivesNoItemsOfTheAlbumAskedForBefore() throws Exception {
        rig.open();
        PhotosLocalFilePathHandler items = rig.manager.photosLocalFilePathHandler;
        // A first lookup of the known album succeeds. Then an album added afterwards must throw
        // IllegalStateException rather than return beach from the earlier album.
        assertEquals(beach, items.getMediaItem(albumIn(MediaItemSortType.DATE_TAKEN_DESC), 0).getObjectId().toString());
        SortedCollection later = new SortedCollection();
        later.setCollectionId(rig.cloud.cloud.addAlbum("ALBUM", "Later"));
        // The second try shows that the first failure leaves the lookup still failing.
        for (int i = 0; i < 2; i++) {
            assertThrows(IllegalStateException.class, () -> items.getMediaItem(later, 0));
        }
    }

    @Test
    public void aTvThatStopsAnsweringOrLeavesEndsTheSessionAndTheUserIsTold() throws Exception {
        rig.open();
        rig.connect();
        // A silent TV stops answering. The session ends by itself, the panel is hidden, the user
        // gets the lost-connection dialog and the last event reports disconnected.
        rig.tv.silent = true;
        await(() -> !rig.manager.isWhisperPlayModeEnabled());
        await(() -> panel(R.id.whisper_play_container_inflatedId).getVisibility() == View.GONE);
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The connection to the other device was lost.", shadowOf(told).getMessage().toString());
        assertFalse(rig.events.get(rig.events.size() - 1).deviceConnected);
        told.dismiss();

        rig.tv.silent = false;
        rig.openPicker().clickOnItem(0);
        await(() -> rig.manager.isWhisperPlayModeEnabled());
        // The second loss comes from the TV leaving rather than going silent, and it must be told
        // the same way.
        rig.tvLeaves();
        await(() -> !rig.manager.isWhisperPlayModeEnabled());
        // Waiting for a dialog other than the dismissed one makes sure the message checked below
        // belongs to this second loss.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != told);
        assertEquals("The connection to the other device was lost.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
