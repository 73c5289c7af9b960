/*
 * Drives the launcher header's WhisperPlay button end to end under Robolectric. StartRig starts
 * the real launcher over one local camera photo. The main looper is then advanced past the delayed
 * picker setup, and a TV receiver is registered with the Registrar before the button is touched.
 * The test clicks the button, checks that the picker lists only that TV, picks it and waits for
 * the connection manager to enter WhisperPlay mode, then clicks again to leave it. tearDown pauses
 * the launcher and removes the TV's registration.
 */
package com.amazon.gallery.whisperplay;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.actions.HeaderTest;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.photos.R;
import com.amazon.photos.services.PhotoService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The launcher header's second-screen button, with a TV that receives photos on the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class SecondScreenButtonTest {
    private ActivityController<ThorLauncherActivity> launcher;
    private Description tv;

    @After
    public void tearDown() {
        launcher.pause();
        // Registration went through the static Registrar rather than the launcher, so it is
        // removed here explicitly.
        Registrar.unregister(tv);
    }

    @Test
    public void withAReceiverTheButtonShowsOpensThePickerStartsTheSessionAndEndsIt() throws Exception {
        StartRig rig = new StartRig();
        // The launcher gets a single local item in the camera folder, enough for it to start on.
        rig.mediaStore.add(1, rig.camera + "/a.jpg", 1000L, 1, 7, null);
        launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        // The WhisperPlay picker is set up three seconds after the launcher resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        tv = Registrar.register(new Device("tv-uuid", "Living room TV"), "amzn.photos.receiver",
                new PhotoService.Processor<WhisperRig.Tv>(new WhisperRig.Tv()));

        // Waiting for VISIBLE rather than clicking at once lets the header react to the newly
        // registered receiver first. While no session is active, the click opens the picker dialog
        // read below.
        HeaderTest.awaitButton(launcher.get(), R.id.whisperplay_button, View.VISIBLE).performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Living room TV"}, picker.getItems());
        picker.clickOnItem(0);
        // Looked up from the application's bean factory so the test can observe the session state
        // that the clicks change.
        WhisperPlayConnectionManager manager = rig.app.getBeanFactory().getBean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER);
        GalleryRig.await(() -> manager.isWhisperPlayModeEnabled());

        // A second click while connected ends the session, so the mode must drop back to disabled.
        HeaderTest.awaitButton(launcher.get(), R.id.whisperplay_button, View.VISIBLE).performClick();
        GalleryRig.await(() -> !manager.isWhisperPlayModeEnabled());
    }
}
