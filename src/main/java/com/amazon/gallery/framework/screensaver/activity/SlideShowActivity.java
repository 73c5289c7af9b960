/*
 * Runs a full-screen photo slide show or a screensaver preview. onCreate reads the image and album
 * IDs from the launching intent and picks a mode from the intent action. For that mode it builds
 * the matching preferences, preference tracker and settings menu manager, then places the
 * subclass-supplied container into the layout. After that, the lifecycle callbacks drive the
 * container: onStart and onStop start and stop it, onResume resumes playback, and onPause pauses
 * it and records where it stopped. The menu key goes to the settings menu manager, and the
 * container's pause and resume callbacks toggle the keep-screen-on window flag.
 */
package com.amazon.gallery.framework.screensaver.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.kindle.ui.NetworkIndicator;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.screensaver.AlbumCoverPhotoHandler;
import com.amazon.gallery.framework.screensaver.ScreenSaverContainer;
import com.amazon.gallery.framework.screensaver.ScreenSaverMode;
import com.amazon.gallery.framework.screensaver.ScreenSaverPauseListener;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;
import com.amazon.gallery.framework.screensaver.metrics.PreferenceTracker;
import com.amazon.gallery.framework.screensaver.metrics.ScreensaverPreferenceTracker;
import com.amazon.gallery.framework.screensaver.metrics.SlideshowPreferenceTracker;
import com.amazon.gallery.framework.screensaver.preference.ExitListener;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverAlbumCollectionManager;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverMenuSettings;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverPreferences;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverSharedPreferences;
import com.amazon.gallery.framework.screensaver.preference.SettingsMenuManager;
import com.amazon.gallery.framework.screensaver.preference.SlideShowMenuSettings;
import com.amazon.gallery.framework.screensaver.preference.SlideshowSharedPreferences;
import com.amazon.photos.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

public abstract class SlideShowActivity extends BeanAwareActivity implements ScreenSaverPauseListener {

    public static final String TAG = SlideShowActivity.class.getName();

    /**
     * Event names passed to componentProfiler. One launch trigger is tracked per fresh creation,
     * and SlideshowOnTime names the timer that runs while a slide show is in the foreground.
     */
    private enum MetricEvent {
        SelectScreenPreview,
        SelectStartSlideshow,
        SetAsScreensaverPreview,
        SlideshowOnTime,
        InitiatedFromAllView,
        InitiatedFromSinglePhotoView,
        InitiatedFromACollection
    }

    /**
     * Constructor that accepts a {@link BeanFactory}.
     *
     * @param beanFactory the {@link BeanFactory}
     */
    public SlideShowActivity(BeanFactory beanFactory) {
        super(beanFactory);
    }

    /**
     * Created in onCreate by the subclass factory and used by every later lifecycle callback, so
     * those callbacks depend on onCreate having run first.
     */
    protected ScreenSaverContainer screenSaverContainer;

    /**
     * Set from the intent action in onCreate. Only SLIDE_SHOW starts and stops the active timer in
     * onResume and onPause.
     */
    private ScreenSaverMode mode;

    //The image ID to begin the slide show on. Optional, may be null.
    private String imageId;

    //The album ID of the album to be slide showed.
    private String albumId;

    /**
     * A two-thread pool shared with the album cover photo handler and the screensaver menu
     * settings. It is shut down in onDestroy.
     */
    private ExecutorService executorService;

    //Index to resume from after a pause, -1 if none.
    private int savedIndex = -1;

    /**
     * Assigned only in the two preview modes, which is why onDestroy checks it for null before
     * unregistering.
     */
    private CloseSlideShowReceiver closeSlideshowReceiver;

    private ComponentProfiler componentProfiler;
    /**
     * Created only in slide show mode. It stays null in the preview modes, hence the null checks
     * in onResume and onPause.
     */
    private Timer slideshowActiveTimer;

    @Inject
    private NetworkStore networkStore;
    @Inject
    private DiskStore diskStore;
    @Inject
    protected Profiler profiler;

    @Inject
    ScreenSaverAlbumProvider screenSaverAlbumProvider;
    ScreenSaverAlbumCollectionManager screenSaverAlbumCollectionManager;

    private ScreenSaverPreferences screenSaverPreferences;
    private Handler handler;

    private PreferenceTracker preferenceTracker;
    private SettingsMenuManager settingsMenuManager;
    private NetworkIndicator networkIndicator;

    /**
     * Neither listener overrides anything. emptyExitListener is handed to the screensaver menu
     * settings, and finishOnExit to the slide show menu settings.
     */
    private final ExitListener emptyExitListener = new ExitListener() {
    };

    private final ExitListener finishOnExit = new ExitListener() {
    };

    /**
     * Protected, so a subclass can set it before onCreate reads it. setupScreensaver clears it in
     * the preview modes, and the first menu key press clears it after hiding the hint.
     */
    protected boolean showHurleyHint = true;

    /**
     * Assigned only when the hint is shown. dispatchKeyEvent touches it only while showHurleyHint
     * is true, so it is never used while unassigned.
     */
    private View menuIndicator;

    protected abstract ScreenSaverContainer createScreenSaverContainer();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);

        componentProfiler = new ComponentProfiler(profiler, SlideShowActivity.class);

        Intent intent = getIntent();
        imageId = intent.getStringExtra("IMAGE_ID");
        albumId = intent.getStringExtra("ALBUM_ID");

        handler = new Handler();
        // Created before the mode branch because setupScreensaver passes both the handler and the
        // pool on to the cover photo handler and the menu settings.
        executorService = Executors.newFixedThreadPool(2);

        // Window features must be requested before setContentView further down, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Made before setupScreensaver, which hands it to the menu settings.
        screenSaverContainer = createScreenSaverContainer();
        MetricEvent launchTrigger;
        // Putting the constant first means a null action, as from a plain launch, falls through to
        // the slide show branch.
        if ("com.amazon.device.settings.action.SCREENSAVERS".equals(intent.getAction())) {
            launchTrigger = MetricEvent.SelectScreenPreview;
            mode = ScreenSaverMode.SCREENSAVER_SETTINGS_PREVIEW;
            screenSaverPreferences = new ScreenSaverSharedPreferences(this);
            setupScreensaver();
            registerKillSlideshowActivityReceiver();
        } else if ("com.amazon.device.settings.action.SET_AS_SCREENSAVER".equals(intent.getAction())) {
            mode = ScreenSaverMode.SET_AS_SCREENSAVER_PREVIEW;
            launchTrigger = MetricEvent.SetAsScreensaverPreview;
            screenSaverPreferences = new ScreenSaverSharedPreferences(this);
            // Stores the intent's album into the screensaver preferences before setupScreensaver
            // builds the menu from those preferences.
            screenSaverPreferences.setAlbumId(this.albumId);
            setupScreensaver();
            registerKillSlideshowActivityReceiver();
        } else { // Slide Show
            preferenceTracker = new SlideshowPreferenceTracker(profiler);
            // An image ID wins over the album. For example, IMAGE_ID set with any album gives
            // InitiatedFromSinglePhotoView, no album or "ALLPHOTOS" gives InitiatedFromAllView,
            // and any other album ID gives InitiatedFromACollection.
            if (imageId != null) {
                launchTrigger = MetricEvent.InitiatedFromSinglePhotoView;
            } else if (albumId == null || "ALLPHOTOS".equals(albumId)){
                launchTrigger = MetricEvent.InitiatedFromAllView;
            } else {
                launchTrigger = MetricEvent.InitiatedFromACollection;
            }
            mode = ScreenSaverMode.SLIDE_SHOW;
            slideshowActiveTimer = componentProfiler.newTimer(MetricEvent.SlideshowOnTime);

            screenSaverPreferences = new SlideshowSharedPreferences(this);
            settingsMenuManager = new SlideShowMenuSettings(this, screenSaverPreferences, handler, mode,
                    finishOnExit, preferenceTracker);
        }

        // Runs for all three modes, after the branch has chosen the preference implementation.
        screenSaverContainer.init(this, screenSaverPreferences);
        screenSaverContainer.setScreenSaverPauseListener(this);

        // Counts the launch only on a fresh start, so a recreation with saved state does not track
        // it twice.
        if (savedInstanceState == null) {
            componentProfiler.trackEvent(launchTrigger);
        }

        screenSaverContainer.setInteractive();
        screenSaverContainer.setMode(mode);
        // The view lookups below depend on this layout, so they must come after it.
        setContentView(R.layout.slideshow_layout);
        ViewGroup networkStateContainer = (ViewGroup) findViewById(R.id.network_activity_indicator);
        networkIndicator = new NetworkIndicator(this, screenSaverContainer.getNetworkConnectivity(), networkStateContainer);
        screenSaverContainer.getRenderer().setNetworkIndicator(networkIndicator);

        ViewGroup container = (ViewGroup) this.findViewById(R.id.gallery_view);
        container.addView(screenSaverContainer.getSurfaceView());

        if (showHurleyHint) {
            ViewGroup content = (ViewGroup) findViewById(R.id.single_item_view_root);
            // Inflating with content as root attaches the indicator to content and returns
            // content, so the lookup on the result finds the indicator.
            View menuOptions = getLayoutInflater().inflate(R.layout.menu_options_indicator, content);
            menuIndicator = menuOptions.findViewById(R.id.menu_indicator);

            TextView menuText = (TextView) findViewById(R.id.OptionsText);
            if (mode == ScreenSaverMode.SLIDE_SHOW) {
                menuText.setText(R.string.adrive_gallery_firetv_slideshow_settings_title);
            }

            menuIndicator.setVisibility(View.VISIBLE);
            // Hides the hint after 4000 ms. If the menu key already hid it, this simply sets GONE
            // again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuIndicator.setVisibility(View.GONE);
                }
            }, 4000);
        }
    }

    // Only used when the activity is started for a screensaver preview.
    private void registerKillSlideshowActivityReceiver(){
        // Finishes the preview when the start-screensaver broadcast arrives. Registered from
        // onCreate and unregistered in onDestroy.
        closeSlideshowReceiver = new CloseSlideShowReceiver();
        IntentFilter filter = new IntentFilter("com.amazon.bueller.photos.screensaver.START_SCREEN_SAVER");
        registerReceiver(closeSlideshowReceiver, filter);
    }

    private class CloseSlideShowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //kills slideshow activity
            SlideShowActivity.this.finish();
        }
    }

    private void setupScreensaver() {
        preferenceTracker = new ScreensaverPreferenceTracker(this, profiler);

        AlbumCoverPhotoHandler albumCoverPhotoHandler = new AlbumCoverPhotoHandler(networkStore,
                diskStore, screenSaverAlbumProvider, this.handler, executorService);

        screenSaverAlbumCollectionManager = new ScreenSaverAlbumCollectionManager(screenSaverAlbumProvider);
        // Re-fetches the album list whenever the container reports a tag change, keeping the
        // menu's albums current. The initial fetch follows immediately.
        screenSaverContainer.registerTagChangeHandler(new Runnable() {
            @Override
            public void run() {
                screenSaverAlbumCollectionManager.retrieveAlbumList(screenSaverAlbumProvider);
            }
        });

        screenSaverAlbumCollectionManager.retrieveAlbumList(screenSaverAlbumProvider);

        // Runs before onCreate's hint check, so the menu hint never appears in the preview modes.
        showHurleyHint = false;

        settingsMenuManager = new ScreenSaverMenuSettings(this, screenSaverPreferences,
                screenSaverAlbumProvider, handler, executorService, mode, emptyExitListener,
                albumCoverPhotoHandler, screenSaverContainer, screenSaverAlbumCollectionManager,
                preferenceTracker);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mode == ScreenSaverMode.SLIDE_SHOW && slideshowActiveTimer != null) {
            slideshowActiveTimer.start();
        }

        screenSaverContainer.setAlbumId(albumId);

        // On the first resume savedIndex is -1, so playback starts at the parsed IMAGE_ID, or from
        // null when none was given. After a pause, savedIndex holds the container's last index, so
        // playback continues there instead of restarting at the original image.
        if (savedIndex == -1) {
            ObjectID objectID = imageId != null ? ObjectID.parseString(imageId) : null;
            screenSaverContainer.resumeFrom(objectID);
        } else {
            screenSaverContainer.resumeFrom(savedIndex);
        }
        // Called after the container has resumed, passing the window so the manager can attach its
        // menu to it.
        settingsMenuManager.onResume(screenSaverContainer, getWindow());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing before reading the index means the saved position is the one the container
        // stopped on.
        screenSaverContainer.pauseScreensaver();
        savedIndex = screenSaverContainer.getLastImageIndex();

        if (mode == ScreenSaverMode.SLIDE_SHOW && slideshowActiveTimer != null) {
            slideshowActiveTimer.stop();
        }
    }

    @Override
    protected void onStart() {
        // The container is started before super.onStart. onStop stops it before super.onStop.
        screenSaverContainer.start();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Reports style and speed to the tracker once per stop, and only when the menu manager
        // says they changed during the session.
        if (settingsMenuManager.isStyleChanged()) {
            preferenceTracker.trackPreferredStyle(settingsMenuManager.getStyle());
        }

        if (settingsMenuManager.isSpeedChanged()) {
            preferenceTracker.trackPreferredSpeed(settingsMenuManager.getSpeed());
        }

        // Removes the pending auto-hide so it cannot fire after the activity has stopped.
        settingsMenuManager.removeAutoHideCallback();
        screenSaverContainer.stop();
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        final int repeatCount = event.getRepeatCount();
        boolean handled;

        // Only the first MENU key-down (repeat count 0) is consumed, toggling the settings menu.
        // Held-MENU repeats, other keys and all key-ups re-arm auto-hide and go to default
        // dispatch. For example, holding MENU calls onMenuKeyDown once, and each repeat after that
        // just re-arms auto-hide.
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (repeatCount == 0) {
                    settingsMenuManager.onMenuKeyDown(screenSaverContainer, getWindow());

                    if (showHurleyHint) {
                        menuIndicator.setVisibility(View.GONE);
                        showHurleyHint = false;
                    }

                    handled = true;
                } else {
                    settingsMenuManager.addAutoHideCallback();
                    handled = super.dispatchKeyEvent(event);
                }
            } else {
                settingsMenuManager.addAutoHideCallback();
                handled = super.dispatchKeyEvent(event);
            }
        } else {
            settingsMenuManager.addAutoHideCallback();
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets queued tasks finish but accepts no new ones.
        executorService.shutdown();
        screenSaverContainer.cleanup();
        networkIndicator.onDestroy();

        if (screenSaverAlbumCollectionManager != null) {
            screenSaverAlbumCollectionManager.cleanup();
        }

        settingsMenuManager.onDestroy();

        //Make sure the close receiver is unregistered
        if (closeSlideshowReceiver != null) {
            unregisterReceiver(closeSlideshowReceiver);
        }
    }

    /**
     * Both runnables are posted through the handler made in onCreate, so the keep-screen-on flag
     * is always changed on the thread that created the activity. That holds even when the
     * container reports a pause or resume from another thread.
     */
    private Runnable keepScreenOnFlagRemover = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    private Runnable keepScreenOnFlagAdder = new Runnable() {
        @Override
        public void run() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Final, so subclasses keep the flag toggling. A screensaver pause lets the screen turn off,
     * and a resume keeps it on again.
     */
    @Override
    public final void onScreenSaverPause() {
        handler.post(keepScreenOnFlagRemover);
    }

    @Override
    public final void onScreenSaverResume() {
        handler.post(keepScreenOnFlagAdder);
    }
}
