/*
 * Connects a view's size, lifecycle, key and touch callbacks to whichever screensaver is active,
 * and loads the media it shows. The manager starts with an empty placeholder screensaver. The
 * first of onSizeChanged or the three index setters submits one background load, which fills the
 * synchronized ScreenSaverData with the provider's items and a start index and then tells the
 * current screensaver to invalidate its data. checkMediaItemsAndStartScreenSaver reads that list
 * and index, builds the screensaver type named by the preferred style, and hands it to the
 * renderer. Callers must call setRenderer before onCreate or onSizeChanged, and refreshConfig
 * before any load runs, since the loads read prefValue.
 */
package com.amazon.gallery.framework.screensaver;

import android.app.Activity;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.kindle.amazon.ScreenModeManager;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverRenderer;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverPreferences;
import com.amazon.gallery.framework.screensaver.preference.SlideSpeed;
import com.amazon.gallery.framework.screensaver.preference.SlideStyle;
import com.amazon.gallery.framework.screensaver.preference.StartTime;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This class acts as a mediator between the events/callbacks received by the view and the screensaver
 * implementation. It instantiates the screensaver depending on which preference is set.
 */
public class ScreenSaverManager implements View.OnKeyListener, View.OnTouchListener {

    private static final String TAG = ScreenSaverManager.class.getName();

    private float screenDensity;

    /**
     * Static, so it is shared by every manager instance; it is copied into each screensaver as it
     * is configured, and the only setter shown only sets it to true.
     */
    private static boolean isInteractive = true;

    private final ScreenSaverData data;
    private final MediaItemDrawableFactory mediaItemDrawableFactory;
    private final ScreenSaverAlbumProvider screenSaverAlbumProvider;
    private final LastScreenSaverIndex lastScreenSaverIndex;
    /**
     * Gate for the one background load per start: each entry point flips it from true to false
     * with compareAndSet, so only the first caller submits a load. onPause and restart set it back
     * to true.
     */
    private final AtomicBoolean needsInitialLoading;
    private final SlideshowInteractionTracker interactionTracker;
    protected ScreenModeManager screenModeManager;
    /**
     * Kept in sync with the view size by onSizeChanged and passed to setup of each newly built
     * screensaver.
     */
    private final RectF clientArea = new RectF();
    private String albumId = null;
    /**
     * Replaced by checkMediaItemsAndStartScreenSaver once media is available; until then it holds
     * the placeholder made in the constructor.
     */
    private InteractiveScreenSaver screenSaver = null;
    private ScreenSaverPreferences prefValue;
    private ScreenSaverMode screenSaverMode = ScreenSaverMode.SLIDE_SHOW;
    private GestureDetector gestureDetector;
    private final Profiler profiler;
    private ScreenSaverRenderer screenSaverRenderer;
    /**
     * A single worker thread, so loads run off the calling thread and strictly in the order they
     * were submitted.
     */
    private ExecutorService executorService;
    private ScreenSaverPauseListener screenSaverPauseListener = null;

    @Inject
    public ScreenSaverManager(MediaItemDrawableFactory mediaItemDrawableFactory,
            ScreenSaverAlbumProvider screenSaverAlbumProvider,
            LastScreenSaverIndex lastScreenSaverIndex,
            SlideshowInteractionTracker interactionTracker,
            ScreenModeManager screenModeManager,
            Profiler profiler) {
        this.mediaItemDrawableFactory = mediaItemDrawableFactory;
        this.screenSaverAlbumProvider = screenSaverAlbumProvider;
        this.lastScreenSaverIndex = lastScreenSaverIndex;
        this.data = new ScreenSaverData();
        this.needsInitialLoading = new AtomicBoolean(true);
        // Starting with the EMPTY instance rather than null means onPause, getLastIndex and the
        // input handlers have an object to call before any media is loaded.
        this.screenSaver = ScreenSaverType.EMPTY.get();
        this.screenSaver.setManager(this);
        this.interactionTracker = interactionTracker;
        this.screenModeManager = screenModeManager;
        this.executorService = Executors.newFixedThreadPool(1);
        this.profiler = profiler;
    }

    /**
     * A null id is ignored and leaves the gate untouched. Otherwise the load starts at the
     * position of the matching item, or at 0 if no item matches.
     */
    public final void setCurrentImageId(final ObjectID id) {
        if (id != null) {
            if (needsInitialLoading.compareAndSet(true, false)) {
                GLogger.d(TAG, "#setCurrentImageId: calling executorService to load the data for %s", id);
                executorService.submit(new LoadAndSaveIdRunnable(id));
            } else {
                GLogger.i(TAG, "#setCurrentImageId: Attempting to set the imageId after the screen saver has started.");
            }
        }
    }

    /**
     * The index is stored as given once the load finishes; it is not checked against the list
     * size.
     */
    public final void setStartingIndex(final int startingIndex) {
        if (needsInitialLoading.compareAndSet(true, false)) {
            GLogger.d(TAG, "#setStaringIndex called with %s", startingIndex);
            executorService.submit(new LoadAndSaveIndexRunnable(startingIndex));
        } else {
            GLogger.i(TAG, "#setStaringIndex called after screen saver has started.");
        }
    }

    /**
     * Starts from the last index stored in shared preferences, wrapped into the size of the
     * freshly loaded list.
     */
    public final void setSavedIndex() {
        if (needsInitialLoading.compareAndSet(true, false)) {
            executorService.submit(new LoadAndSaveLastIndexRunnable());
        } else {
            GLogger.i(TAG, "#setStaringIndex called after screen saver has started.");
        }
    }

    public static void setInteractive() {
        ScreenSaverManager.isInteractive = true;
    }

    public final void setMode(ScreenSaverMode screenSaverMode) {
        this.screenSaverMode = screenSaverMode;
    }

    public final void setAlbumId(String albumId) {
        this.albumId = albumId;
        GLogger.d(TAG, "#onCreate: albumId=%s", albumId);
    }

    public final void setRenderer(ScreenSaverRenderer screenSaverRenderer) {
        this.screenSaverRenderer = screenSaverRenderer;
    }

    /**
     * While the placeholder is still active, it is configured, given to the renderer, and the
     * first call submits LoadRunnable; later calls only re-apply the area. In both cases the
     * current screensaver is set up with the new size and started.
     */
    public final void onSizeChanged(int w, int h) {
        clientArea.set(0.0f, 0.0f, w, h);
        if (screenSaver instanceof EmptyScreenSaver) {
            screenSaver.setup(clientArea);
            EmptyScreenSaver.initDrawable(screenSaverRenderer.getContext());
            screenSaver.setMediaItemDrawableFactory(mediaItemDrawableFactory);
            screenSaver.setIsStockAlbum();
            screenSaver.setInteractive(isInteractive);
            screenSaver.setMode(screenSaverMode);
            screenSaverRenderer.setDrawableList(screenSaver);

            GLogger.d(TAG, "#onSizeChanged setRenderer called, now loading with albumId=%s", albumId != null ? albumId : "null");

            if (needsInitialLoading.compareAndSet(true, false)) {
                executorService.submit(new LoadRunnable());
            } else {
                GLogger.d(TAG, "#onSizeChanged called, but the photos have already been loaded");
            }
        }
        // This runs for real screensavers too, so a later resize is passed on to them.
        screenSaver.setup(clientArea);
        this.screenSaver.start();
    }

    public final void setWaitForLoading(boolean val) {
        screenSaverRenderer.setWaitForLoading(val);
    }

    public final void setLoadingSpinnerEnabled(boolean val) {
        screenSaverRenderer.setLoadingSpinnerEnabled(val);
    }

    /**
     * When a screen mode manager is present, the renderer's context must be an Activity because it
     * is cast to one here and again when touches change the screen mode.
     */
    public final void onCreate() {
        screenDensity = screenSaverRenderer.getContext().getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(screenSaverRenderer.getContext(), listener);
        if (screenModeManager != null) {
            Activity activity = (Activity) screenSaverRenderer.getContext();
            screenModeManager.init(activity);
            screenModeManager.setScreenMode(ScreenModeManager.ScreenMode.SUPER_FULL_SCREEN, activity);
        }
    }

    public final void onResume() {
        GLogger.d(TAG, "#onResume screenSaverAlbumProvider register OnAlbumsChangeListener");
        screenSaverAlbumProvider.registerOnAlbumsChangeListener(albumCollectionChangeListener);
        InteractiveScreenSaver.restoreInternalState();
    }

    /**
     * Saves the shared state, stops the screensaver and re-arms the load gate, so the next size
     * change or setter loads again. It returns the index the caller can store to resume from.
     */
    public final int onPause() {
        GLogger.d(TAG, "#onPause unregister OnAlbumChangedListener");
        screenSaverAlbumProvider.unregisterOnAlbumChangeListener(albumCollectionChangeListener);
        InteractiveScreenSaver.saveInternalState();
        screenSaver.stop();
        needsInitialLoading.set(true);
        return screenSaver.getCurrentImageIndex();
    }

    /**
     * An empty stored list is ignored, so the screensaver keeps its current items rather than
     * being cleared.
     */
    public final void reloadData() {
        GLogger.d(TAG, "#reloadData calling getMediaItems with albumId=%s", albumId != null ? albumId : "null");
        List<MediaItem> mediaItems = data.getMediaItems();
        if (!mediaItems.isEmpty()) {
            screenSaver.setMediaItemList(mediaItems);
        }
    }

    /**
     * A null albumId falls back to the album held in prefValue, which therefore must already be
     * set through refreshConfig.
     */
    private List<MediaItem> getMediaItemsForDescriptor(boolean shouldShuffle, String albumId) {
        if (albumId == null) {
            albumId = prefValue.getAlbumId();
        }
        return screenSaverAlbumProvider.getMediaItems(albumId, shouldShuffle);
    }

    public final void refreshConfig(ScreenSaverPreferences newPreferences) {
        prefValue = newPreferences;
    }

    public final void changeState(int state) {
        if (screenSaver != null) {
            screenSaver.switchState(state);
        }
    }

    public final int getLastIndex() {
        return screenSaver.getCurrentImageIndex();
    }

    /**
     * State value 1 is treated as paused; every other state reads as not paused.
     */
    public final boolean isScreensaverPaused() {
        return screenSaver.getState() == 1;
    }

    /* Input Manager */

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down actions reach the screensaver. The screensaver also receives auto-repeat
        // downs, while the tracker counts only the first press.
        boolean handled = false;
        if (screenSaver != null) {
            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                interactionTracker.trackKeyEvent(event);
                handled = screenSaver.onKeyDown(keyCode);
                break;
            default:
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When a screensaver exists, every touch is consumed. The gesture detector turns touches
        // into swipes and taps, and each touch restarts the chrome-hiding timer.
        if (screenSaver == null) {
            return false;
        } else {
            gestureDetector.onTouchEvent(event);
            scheduleChromeDismissal(v);

            return true;
        }
    }

    /**
     * Returns the activity to super full screen, hiding the chrome that a tap shows.
     */
    private final Runnable hideChromeRunnable = new Runnable() {

        @Override
        public void run() {
            if (screenModeManager != null) {
                screenModeManager.setScreenMode(ScreenModeManager.ScreenMode.SUPER_FULL_SCREEN, (Activity) screenSaverRenderer.getContext());
            }
        }
    };

    /**
     * Removing the pending callback first keeps at most one queued, so the chrome hides 5 s after
     * the last touch. For example, touches at 0 s and 3 s hide it at 8 s.
     */
    private synchronized void scheduleChromeDismissal(View view) {
        view.removeCallbacks(hideChromeRunnable);
        view.postDelayed(hideChromeRunnable, 5000);
    }

    final GestureDetector.OnGestureListener listener =
        new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                final float deltaX = e2.getAxisValue(MotionEvent.AXIS_X) - e1.getAxisValue(MotionEvent.AXIS_X);
                final float absDeltaX = Math.abs(deltaX);

                // The threshold is 150 density-independent pixels turned into pixels. At density
                // 2.0 a horizontal move must exceed 300 px, and shorter flings are not consumed.
                final boolean swiped = absDeltaX > 150 * screenDensity;
                if (swiped) {
                    // A negative X velocity means the finger moved left, which advances to the
                    // next image; a rightward fling goes back.
                    if (velocityX < 0.0f) {
                        screenSaver.next();
                    } else {
                        screenSaver.previous();
                    }
                    interactionTracker.trackTouchEvent(SlideshowInteractionTracker.TouchEvent.Swipe);
                }
                return swiped;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap shows the normal screen mode with its chrome; the timer scheduled in
                // onTouch hides it again. Without a screen mode manager the tap is neither handled
                // nor tracked.
                boolean handled = false;
                if (screenModeManager != null) {
                    screenModeManager.setScreenMode(ScreenModeManager.ScreenMode.NORMAL, (Activity) screenSaverRenderer.getContext());
                    interactionTracker.trackTouchEvent(SlideshowInteractionTracker.TouchEvent.Tap);
                    handled = true;
                }
                return handled;
            }
        };

    /* reset old data and restart the screensaver */
    public final void restart() {
        // Re-arming the gate first is what lets setStartingIndex(0) submit a fresh load; without
        // it, the call would only log.
        needsInitialLoading.set(true);

        /* update media items and restart the screen saver */
        setStartingIndex(0);
    }

    /**
     * With an empty stored list nothing changes and the current screensaver keeps running.
     * Otherwise any running screensaver is stopped before its replacement is built.
     */
    public final void checkMediaItemsAndStartScreenSaver() {
        Pair<List<MediaItem>, Integer> mediaPair = data.getMediaItemsAndIndex();
        List<MediaItem> mediaItems = mediaPair.first;
        int startIndex = mediaPair.second;

        if (!mediaItems.isEmpty()) {
            if (screenSaver != null && !screenSaver.isStopped()) {
                GLogger.d(TAG, "User restarting activity before screen saver timeout. Exit current screen saver");
                screenSaver.stop();
            }

            final StartTime waitTime = prefValue.getTimeDelay();
            final SlideSpeed speed = prefValue.getSpeed();
            final SlideStyle style = prefValue.getStyle();

            if (this.albumId == null) {
                prefValue.getAlbumId();
            }

            ScreenSaverAlbumProvider.shouldUseDefaultAlbum();

            GLogger.d(TAG, "Instantiating a new ScreenSaver of type=%s", style);
            // The style's string form must match a ScreenSaverType constant name exactly, or
            // valueOf throws IllegalArgumentException.
            final InteractiveScreenSaver newScreenSaver = ScreenSaverType.valueOf(style.toString()).get();
            newScreenSaver.setup(clientArea);
            newScreenSaver.setResumeFromPauseMilliseconds(waitTime.getMillisecondsToWait());
            newScreenSaver.setSpeed(speed);
            newScreenSaver.setMediaItemDrawableFactory(mediaItemDrawableFactory);
            newScreenSaver.setMediaItemList(mediaItems);
            newScreenSaver.setIsStockAlbum();
            newScreenSaver.setManager(this);
            newScreenSaver.setProfiler(profiler);
            // init receives the start index only after the media list has been set.
            newScreenSaver.init(startIndex);
            newScreenSaver.setInteractive(isInteractive);
            newScreenSaver.setMode(screenSaverMode);
            screenSaverRenderer.setDrawableList(newScreenSaver);
            // The field switches to the new screensaver only after it is fully configured; then it
            // is handed to the renderer and started.
            screenSaver = newScreenSaver;
            screenSaverRenderer.setDrawableList(screenSaver);
            screenSaver.start();
        } else {
            GLogger.d(TAG, "Photo list is empty");
        }
    }

    public final void setScreenSaverPauseListener(ScreenSaverPauseListener screenSaverPauseListener) {
        this.screenSaverPauseListener = screenSaverPauseListener;
    }

    /**
     * After shutdown, queued loads still run, but any later submit from a setter or onSizeChanged
     * is rejected with RejectedExecutionException. Clearing the listener turns the pause and
     * resume notifications into no-ops.
     */
    public final void cleanup() {
        screenSaverPauseListener = null;
        executorService.shutdown();
    }

    public final void onScreenSaverPause() {
        if (screenSaverPauseListener != null) {
            screenSaverPauseListener.onScreenSaverPause();
        }
    }

    public final void onScreenSaverResume() {
        if (screenSaverPauseListener != null) {
            screenSaverPauseListener.onScreenSaverResume();
        }
    }

    /**
     * Registered in onResume and removed in onPause. On each change it refetches with the current
     * shuffle setting and album and replaces the list, keeping the stored next index.
     */
    private final ScreenSaverAlbumProvider.OnAlbumCollectionChangeListener albumCollectionChangeListener =
        new ScreenSaverAlbumProvider.OnAlbumCollectionChangeListener() {

        @Override
        public final void onAlbumCollectionChange() {
            GLogger.d(TAG, "#OnAlbumCollectionChange: notified");
            if (screenSaver != null) {
                List<MediaItem> mediaItems = getMediaItemsForDescriptor(prefValue.isShuffle(), albumId);
                data.updateMediaItems(mediaItems);
                invalidateScreensaverData();
            }
        }
    };

    public final void invalidateScreensaverData() {
        if (screenSaver != null) {
            screenSaver.invalidateData();
        } else {
            GLogger.i(TAG, "Attempting to invalidate data before a screensaver has be instantiated.");
        }
    }

    /**
     * Written on the executor thread and read by callers on other threads, so every access is
     * synchronized. It starts with an empty list and index 0.
     */
    private final class ScreenSaverData {
        private List<MediaItem> mediaItems;
        private int nextIndex;

        private ScreenSaverData() {
            mediaItems = Collections.emptyList();
            nextIndex = 0;
        }

        final synchronized void updateMediaItems(List<MediaItem> mediaItems) {
            GLogger.d(TAG, "updateMediaItems updating the current list of MediaItems");
            this.mediaItems = mediaItems;
        }

        /**
         * Setting list and index under one lock means getMediaItemsAndIndex never pairs a new list
         * with an old index.
         */
        final synchronized void updateMediaItems(List<MediaItem> mediaItems, int nextImageIndex) {
            GLogger.d(TAG, "updateMediaItems updating the current list of MediaItems with index=%s", nextImageIndex);
            this.mediaItems = mediaItems;
            nextIndex = nextImageIndex;
        }

        final synchronized List<MediaItem> getMediaItems() {
            return mediaItems;
        }

        final synchronized Pair<List<MediaItem>, Integer> getMediaItemsAndIndex() {
            return new Pair<List<MediaItem>, Integer>(mediaItems, nextIndex);
        }
    }

    /**
     * Replaces only the list and keeps the stored next index. An empty result leaves the data
     * untouched and, if the placeholder is active, shows its empty message.
     */
    private final class LoadRunnable implements Runnable {

        @Override
        public final void run() {
            List<MediaItem> mediaItems = getMediaItemsForDescriptor(prefValue.isShuffle(), albumId);
            if (!mediaItems.isEmpty()) {
                data.updateMediaItems(mediaItems);
                invalidateScreensaverData();
            } else {
                GLogger.i(TAG, "Failed to fetch any media items");

                if (screenSaver instanceof EmptyScreenSaver) {
                    ((EmptyScreenSaver) screenSaver).displayEmptyMessage();
                }
            }
        }
    }

    /**
     * Runs the shared fetch and store steps. Subclasses supply only the start index, and getIndex
     * is called only with a non-empty list.
     */
    private abstract class LoadAndSaveRunnable implements Runnable {

        @Override
        public void run() {

            List<MediaItem> mediaItems =
                getMediaItemsForDescriptor(prefValue.isShuffle(), albumId);
            if (!mediaItems.isEmpty()) {
                final int startIndex = getIndex(mediaItems);
                GLogger.d(TAG, "updating media items and restart index=%s", startIndex);
                data.updateMediaItems(mediaItems, startIndex);
                invalidateScreensaverData();
            } else {
                GLogger.i(TAG, "Failed to fetch any media items");

                if (screenSaver instanceof EmptyScreenSaver) {
                    ((EmptyScreenSaver) screenSaver).displayEmptyMessage();
                }
            }
        }

        protected abstract int getIndex(List<MediaItem> mediaItems);
    }

    private final class LoadAndSaveIdRunnable extends LoadAndSaveRunnable {

        private ObjectID imageId;

        private LoadAndSaveIdRunnable(ObjectID imageId) {
            this.imageId = imageId;
        }

        /**
         * Linear search by object id. If the id matches the third item the result is 2; if it
         * matches none, the result is 0.
         */
        @Override
        protected final int getIndex(final List<MediaItem> mediaItems) {
            int index = 0;
            for (MediaItem item : mediaItems) {
                if (imageId.equals(item.getObjectId())) {
                    return index;
                }
                ++index;
            }
            index = 0;
            return index;
        }
    }

    private final class LoadAndSaveIndexRunnable extends LoadAndSaveRunnable {

        private int imageIndex;

        private LoadAndSaveIndexRunnable(int imageIndex) {
            this.imageIndex = imageIndex;
        }

        @Override
        protected final int getIndex(List<MediaItem> mediaItems) {
            return imageIndex;
        }
    }

    private final class LoadAndSaveLastIndexRunnable extends LoadAndSaveRunnable {

        @Override
        protected final int getIndex(List<MediaItem> mediaItems) {
            // The stored index wraps into the current list. For example, a stored 7 with 5 items
            // gives 2. The size cannot be zero here because run checks for an empty list first.
            return PreferenceManager.getDefaultSharedPreferences(lastScreenSaverIndex.context)
                    .getInt("com.amazon.bueller.photos.screensaver.LAST_INDEX", 0) % mediaItems.size();
        }
    }
}
