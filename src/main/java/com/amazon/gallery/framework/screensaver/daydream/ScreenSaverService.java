/*
 * Runs the photo slideshow as an Android dream (screen saver), and hands the actual display to a
 * ScreenSaverContainer that a subclass supplies. onCreate builds the executors, preferences and
 * container. onAttachedToWindow inflates the layout, attaches the container's surface, starts
 * playback and loads the album list and saved album id. onDetachedFromWindow stops playback and
 * stores the last shown index. Touch, motion and most key events end the dream and set
 * reasonForScreenSaverEnd to 1, which onDreamingStopped reads to decide the on-time timer's fate.
 * Start and stop broadcasts bracket each dreaming session, and a search receiver is registered
 * only while dreaming.
 */
package com.amazon.gallery.framework.screensaver.daydream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.kindle.ui.NetworkIndicator;
import com.amazon.gallery.framework.screensaver.LastScreenSaverIndex;
import com.amazon.gallery.framework.screensaver.ScreenSaverContainer;
import com.amazon.gallery.framework.screensaver.ScreenSaverMode;
import com.amazon.gallery.framework.screensaver.SlideshowInteractionTracker;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;
import com.amazon.gallery.framework.screensaver.metrics.ScreensaverPreferenceTracker;
import com.amazon.gallery.framework.screensaver.preference.ExitListener;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverAlbumCollectionManager;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverPreferences;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverSharedPreferences;
import com.amazon.photos.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import javax.inject.Inject;

public abstract class ScreenSaverService extends DreamService {
    private static final String TAG = ScreenSaverService.class.getName();
    private ComponentProfiler componentProfiler;
    private ExecutorService executorService;
    /**
     * Created along with the service, so it is bound to the constructing thread's looper. The
     * tag-delete task posts through it so that preference and container changes run on that thread
     * rather than on the thread that reports the deletion.
     */
    private final Handler handler = new Handler();
    private SearchKeyReceiver searchKeyReceiver = new SearchKeyReceiver();
    /**
     * Its priority is raised to 900 in onCreate, before the filter is registered in
     * onDreamingStarted.
     */
    private IntentFilter searchKeyIntent = new IntentFilter("com.amazon.intent.action.SEARCH");
    private ScheduledExecutorService scheduler;
    private ScreenSaverAlbumCollectionManager screenSaverAlbumCollectionManager;
    @Inject
    private ScreenSaverAlbumProvider screenSaverAlbumProvider;
    /**
     * The abstract factory is called during construction, before a subclass's own fields are set,
     * so implementations must not depend on those fields.
     */
    private ScreenSaverContainer screenSaverContainer = createScreenSaverContainer();
    private boolean settingsEnabled;
    private ScreensaverPreferenceTracker screensaverPreferenceTracker;
    private Timer screenSaverTimeOnTimer;
    @Inject
    private SlideshowInteractionTracker interactionTracker;
    @Inject
    private LastScreenSaverIndex lastScreenSaverIndex;
    private NetworkIndicator networkIndicator;
    @Inject
    private Profiler profiler;
    private ScreenSaverPreferences screenSaverPreferences;
    /**
     * Starts at 2; only the user-input paths set it to 1.
     */
    private int reasonForScreenSaverEnd = 2;
    private final ExitListener finishOnExit = new ExitListener() {};
    private ScheduledFuture<?> syncHandle = null;

    protected abstract ScreenSaverContainer createScreenSaverContainer();

    public void onCreate() {
        // Interactive mode routes input to the dispatch methods below instead of letting
        // DreamService end the dream on any input.
        setInteractive(true);
        setFullscreen(true);
        super.onCreate();
        this.componentProfiler = new ComponentProfiler(this.profiler, ScreenSaverService.class);
        this.screenSaverTimeOnTimer = this.componentProfiler.newTimer(MetricEvent.ScreenSaverOnTime);
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.executorService = Executors.newFixedThreadPool(2);
        this.screenSaverPreferences = new ScreenSaverSharedPreferences(this);
        // init receives the preferences created on the line above, so those preferences must exist
        // first.
        this.screenSaverContainer.init(this, this.screenSaverPreferences);
        this.screenSaverContainer.registerPostTagDeleteTask(new Runnable() {
            public final void run() {
                ScreenSaverService.this.handler.post(new Runnable() {
                    public final void run() {
                        GLogger.i(ScreenSaverService.TAG, "The selected tag has been deleted, changing screen saver to ALL");
                        // Both the stored album preference and the container's live album id are
                        // changed, and the slideshow is then restarted so the new album takes
                        // effect.
                        ScreenSaverService.this.screenSaverPreferences.resetAlbumPreference();
                        ScreenSaverService.this.screenSaverContainer.setAlbumId("ALLPHOTOS");
                        ScreenSaverService.this.screenSaverContainer.restartScreenSaver();
                    }
                });
            }
        });
        this.screenSaverContainer.setMode(ScreenSaverMode.SCREEN_SAVER);
        this.searchKeyIntent.setPriority(900);
    }

    public void onAttachedToWindow() {
        setContentView(R.layout.slideshow_layout);
        ViewGroup networkIndicatorGroup = (ViewGroup) findViewById(R.id.network_activity_indicator);
        this.networkIndicator = new NetworkIndicator(this, this.screenSaverContainer.getNetworkConnectivity(), networkIndicatorGroup);
        this.screenSaverContainer.getRenderer().setNetworkIndicator(this.networkIndicator);
        ((ViewGroup) findViewById(R.id.gallery_view)).addView(this.screenSaverContainer.getSurfaceView());
        this.screenSaverContainer.start();
        this.screenSaverTimeOnTimer.start();
        this.componentProfiler.trackEvent(MetricEvent.ScreenSaverActive);
        // Each tag change reloads the album list through the collection manager created a few
        // lines below.
        this.screenSaverContainer.registerTagChangeHandler(new Runnable() {
            public final void run() {
                ScreenSaverService.this.screenSaverAlbumCollectionManager.retrieveAlbumList(ScreenSaverService.this.screenSaverAlbumProvider);
            }
        });
        this.screenSaverContainer.resumeFromSavedIndex();
        this.screenSaverAlbumCollectionManager = new ScreenSaverAlbumCollectionManager(this.screenSaverAlbumProvider);
        this.screenSaverAlbumCollectionManager.retrieveAlbumList(this.screenSaverAlbumProvider);
        this.screensaverPreferenceTracker = new ScreensaverPreferenceTracker(this, this.profiler);
        // Preferences are re-read here so the album id passed to the container reflects what is
        // currently stored.
        this.screenSaverPreferences.readValue();
        this.screenSaverContainer.setAlbumId(this.screenSaverPreferences.getAlbumId());
    }

    public void onDetachedFromWindow() {
        // syncHandle starts as null and is cancelled, interrupting it if running, only when one
        // has been set.
        if (this.syncHandle != null) {
            this.syncHandle.cancel(true);
        }
        // The container is stopped before its last image index is read, so the value stored
        // through lastScreenSaverIndex is the final one shown.
        this.screenSaverContainer.stop();
        this.lastScreenSaverIndex.setLastIndex(this.screenSaverContainer.getLastImageIndex());
        this.networkIndicator.onDestroy();
        this.screenSaverAlbumCollectionManager.cleanup();
    }

    /**
     * Any generic motion event ends the dream and is reported as consumed.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        userKilledScreenSaver();
        return true;
    }

    private void userKilledScreenSaver() {
        this.reasonForScreenSaverEnd = 1;
        finish();
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        userKilledScreenSaver();
        return true;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            // Only action 0 is examined. Every other action, and every key that is not acted on,
            // is still reported as consumed by the final return.
            case 0:
                boolean shouldTrack = false;
                switch (event.getKeyCode()) {
                    // Key codes in this list are recorded by the interaction tracker and always
                    // end the screen saver.
                    case 19:
                    case 20:
                    case 23:
                    case 85:
                    case 89:
                    case 90:
                    case 96:
                    case 99:
                    case 100:
                    case 102:
                    case 103:
                    case 106:
                    case 107:
                        shouldTrack = true;
                        break;
                }
                if (shouldTrack) {
                    this.interactionTracker.trackKeyEvent(event);
                }
                // Tracked keys, keys the container does not consume, or enabled settings end the screen saver
                if (shouldTrack || !this.screenSaverContainer.dispatchKeyEvent(event) || this.settingsEnabled) {
                    this.reasonForScreenSaverEnd = 1;
                    finish();
                    break;
                }
        }
        return true;
    }

    public void onDreamingStarted() {
        super.onDreamingStarted();
        // The receiver is registered here and unregistered in onDreamingStopped, so a search
        // broadcast finishes the dream only while it is running.
        registerReceiver(this.searchKeyReceiver, this.searchKeyIntent);
        sendScreenSaverIntent("com.amazon.bueller.photos.screensaver.START_SCREEN_SAVER");
    }

    public void onDreamingStopped() {
        super.onDreamingStopped();
        unregisterReceiver(this.searchKeyReceiver);
        // Only a user-ended dream (reason 1) stops the on-time timer; any other reason removes it
        // instead.
        if (this.reasonForScreenSaverEnd == 1) {
            this.screenSaverTimeOnTimer.stop();
        } else {
            this.screenSaverTimeOnTimer.remove();
        }
        sendScreenSaverIntent("com.amazon.bueller.photos.screensaver.STOP_SCREEN_SAVER");
    }

    public void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets already submitted ones run to completion.
        this.executorService.shutdown();
        this.scheduler.shutdown();
        this.screenSaverContainer.getRenderer().getScreenSaverManager().cleanup();
    }

    private void sendScreenSaverIntent(String action) {
        Intent intent = new Intent(action);
        // The broadcast carries only the action, with no extras and no target package.
        getBaseContext().sendBroadcast(intent);
    }

    private enum MetricEvent {
        ScreenSaverOnTime,
        ScreenSaverActive
    }

    /**
     * A matching broadcast finishes the dream without setting the end reason, so onDreamingStopped
     * removes the on-time timer rather than stopping it.
     */
    private class SearchKeyReceiver extends BroadcastReceiver {
        private SearchKeyReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            ScreenSaverService.this.finish();
        }
    }
}
