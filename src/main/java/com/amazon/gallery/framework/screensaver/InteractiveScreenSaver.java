package com.amazon.gallery.framework.screensaver;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.screensaver.preference.SlideSpeed;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for screen savers driven by onUpdate with two states, auto and pause. Subclasses supply
 * runAutoState, runPauseState, next and previous; key handling, state switching and pause timeout
 * live here.
 */
public abstract class InteractiveScreenSaver extends AbstractAnim implements ScreenSaver {

    private static final String TAG = InteractiveScreenSaver.class.getName();

    /**
     * State values
     */
    protected static final int STATE_AUTO = 0;
    /**
     * switchState fires the pause and resume callbacks only for moves between these two values.
     */
    protected static final int STATE_PAUSE = 1;


    /**
     * Default time to stay paused before resuming automatically.
     */
    private static final long RESUME_FROM_PAUSE_AFTER_MILLIS = Integer.MAX_VALUE;

    /**
     * Must be set with setManager before any switch between auto and pause, because
     * onScreenSaverPause and onScreenSaverResume call it directly.
     */
    protected ScreenSaverManager screenSaverManager;

    /**
     * Allow extensions to know and cache what the collection size will be.
     */
    protected volatile int collectionSize = -1;

    /**
     * Physical size of the view
     */
    protected final RectF clientArea = new RectF();

    /**
     * Transformation that will be applied to the entire screen saver.
     */
    protected final float[] matrix = new float[16];

    /**
     * Screen saver state
     */
    protected int state = STATE_AUTO;

    /**
     * True when screen saver can be controlled with key inputs, false by default.
     */
    protected boolean isInteractive = false;

    /**
     * The time of the most recent call to next() or previous().
     */
    protected long lastAdvanceTime = 0;

    /**
     * The minimum time to wait before calling next() or previous().
     */
    protected long keyBufferMilliseconds = 300;

    /**
     * True when the screen saver is in stock album mode. 
     */
    protected boolean isStockAlbum = false;

    /**
     * The time it will take to resume from pause state.
     */
    protected long resumeFromPauseAfterMilliseconds = RESUME_FROM_PAUSE_AFTER_MILLIS;

    /**
     * The time at which the pause state was entered.
     */
    protected long pauseStateStartTime = 0;

    /**
     * The mode in which this screen saver will execute.
     * Note: By default, we use SLIDE_SHOW mode of operation.
     */
    protected ScreenSaverMode mode = ScreenSaverMode.SLIDE_SHOW;

    /**
     * The media items shown by this screen saver.
     */
    protected volatile List<MediaItem> collection;

    protected final AtomicBoolean contentChanged = new AtomicBoolean(false);
    protected ComponentProfiler profiler;
    protected MediaItemDrawableFactory mediaItemDrawableFactory;

    /**
     * Instantiates a new screen saver.
     */
    public InteractiveScreenSaver() {
        setDuration(Integer.MAX_VALUE);
        setLoop();
    }

    /**
     * Sets the time in milliseconds to resume from pause.
     */
    public final void setResumeFromPauseMilliseconds(final long ms) {
        // Compared in onUpdate with the time spent paused. The default of Integer.MAX_VALUE ms is
        // about 24.8 days, so by default a pause does not end on its own.
        resumeFromPauseAfterMilliseconds = ms;
    }

    /**
     * Sets whether this screen saver is interactive. The default implementation sets up
     * a variable that gets checked in onKeyDown.
     * @param isInteractive True if key input controls this screen saver.
     */
    public final void setInteractive(final boolean isInteractive) {
        this.isInteractive = isInteractive;
    }

    /**
     * Sets the mode of operation.
     * @param newMode The new mode.
     */
    public final void setMode(final ScreenSaverMode newMode) {
        mode = newMode;
    }

    /**
     * Marks this album as not part of the Stock Album.
     */
    public final void setIsStockAlbum() {
        isStockAlbum = false;
    }

    /**
     * Sets the profiler.
     * @param profiler The profiler object.
     */
    public final void setProfiler(final Profiler profiler) {
        // The given profiler is wrapped with the runtime subclass, so metrics are attributed to
        // the concrete screen saver, not this base class.
        this.profiler = new ComponentProfiler(profiler, this.getClass());
    }

    /**
     * Called when device key events occur.
     * @param keyCode The keyCode of the event.
     * @return True if it's an event that was not previously handled and is something this object cares about.
     */
    public final boolean onKeyDown(final int keyCode) {
        // While not interactive, only MENU is consumed, and it turns interactive mode on. Once
        // interactive, MENU falls into the pass-through group below and returns false.
        if (!isInteractive) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                isInteractive = true;
                return true;
            } else {
                return false;
            }
        }

        // Uptime is monotonic, so a wall clock change cannot break the debounce. It is the same
        // clock used for pauseStateStartTime.
        final long now = SystemClock.uptimeMillis();
        final long advanceDelta = now - lastAdvanceTime;
        switch (keyCode) {
            /**
             * Keys to only handle when isInteractive is true.
             */
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Debounce: a press within keyBufferMilliseconds of the last accepted one is
                // ignored but still consumed. For example, presses at 1000 and 1200 ms advance
                // only once. lastAdvanceTime moves only on an accepted press, and exactly 300 ms
                // is still rejected because of the strict comparison.
                if (advanceDelta > keyBufferMilliseconds) {
                    previous();
                    lastAdvanceTime = now;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (advanceDelta > keyBufferMilliseconds) {
                    next();
                    lastAdvanceTime = now;
                }
                break;

            /**
             * Keys that can be handled and consumed when isInteractive is true.
             */
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_BUTTON_A:
                // Toggle. Any state other than STATE_AUTO switches to auto.
                if (state == STATE_AUTO) {
                    switchState(STATE_PAUSE);
                } else {
                    switchState(STATE_AUTO);
                }
                break;

            /**
             * Keys that are not intercepted in any way when isInteractive is true.
             */
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                return false;
            default:
                break;
        }

        // Always true here, since the non-interactive case returned above. Keys not listed are
        // consumed.
        return isInteractive;
    }

    public final int getState() {
        return state;
    }

    /**
     * Setting the same state does nothing, so the pause start time is not reset. The callbacks run
     * before state changes, so getState still reports the old state inside them. Other values
     * change state without any callback.
     */
    public final void switchState(final int newState) {
        if (state != newState) {
            if (state == STATE_AUTO && newState == STATE_PAUSE) {
                onScreenSaverPause();
            } else if (state == STATE_PAUSE && newState == STATE_AUTO) {
                onScreenSaverResume();
            }
            state = newState;
            if (state == STATE_PAUSE) {
                // Restarted on every entry into pause; onUpdate measures the timeout from here.
                pauseStateStartTime = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Called to run the auto state logic.
     */
    protected void runAutoState() {

    }

    /**
     * Called to run the pause state logic.
     */
    protected void runPauseState() {

    }

    /**
     * Hook for saving internal state; does nothing.
     */
    protected static void saveInternalState() {

    }

    /**
     * Hook for restoring internal state; does nothing.
     */
    protected static void restoreInternalState() {

    }

    /**
     * Called when the "next" button is pressed in interactive mode.
     */
    protected void next() { }

    /**
     * Called when the "back" button is pressed in interactive mode.
     */
    protected void previous() { }

    /**
     * Called when the screen saver is paused.
     */
    protected void onScreenSaverPause() {
        screenSaverManager.onScreenSaverPause();
    }

    /**
     * Called when the screen saver is resumed.
     */
    protected void onScreenSaverResume() {
        screenSaverManager.onScreenSaverResume();
    }

    /**
     * Set up this screen saver with the appropriate client rect.
     * @param rect The rectangle for the entire display area.
     */
    public void setup(final RectF rect) {
        // Resets to auto directly, bypassing switchState, so no resume callback fires.
        clientArea.set(rect);
        state = STATE_AUTO;
    }

    /**
     * Sets the media item drawable factory instance.
     * @param mediaItemDrawableFactory The media item drawable factory.
     */
    public final void setMediaItemDrawableFactory(final MediaItemDrawableFactory
            mediaItemDrawableFactory) {
        this.mediaItemDrawableFactory = mediaItemDrawableFactory;
    }

    /**
     * Sets the full photo collection to be used by this screen saver.
     * @param collection List of media items. Note this list must remain immutable for
     *                   the lifetime of your screen saver.
     */
    public void setMediaItemList(final List<MediaItem> collection) {
        // A null list throws NullPointerException here. The size is cached once, so the list must
        // not change size afterwards.
        this.collection = collection;
        collectionSize = collection.size();
    }

    /**
     * Initializes this screen saver; does nothing by default.
     */
    public void init(int flags) {
    }

    @Override
    public final void getTransform(final float[] ioMatrix) {
        // ioMatrix must hold at least 16 floats, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(matrix, 0, ioMatrix, 0, matrix.length);
    }

    /**
     * Unused method not implemented in this screen saver.
     */
    @Override
    public List<? extends AbstractDrawable> getDrawables() {
        return Collections.emptyList();
    }

    /**
     * Unused method not implemented in this screen saver.
     */
    @Override
    public final int getIndex(final AbstractDrawable drawable) {
        return -1;
    }

    /**
     * To be overridden by derived classes to initialize their own internal
     * display items.
     */
    @Override
    public void onStart() {
    }

    /**
     * To be overridden by derived classes to clean up their internal display items.
     */
    @Override
    public void onStop() {
    }

    @Override
    public final void onUpdate(final long t) {
        // These are two separate ifs, not if/else. On the update where the pause times out,
        // runAutoState also runs in the same call.
        if (state == STATE_PAUSE) {
            runPauseState();

            // Return to regular state if more time than limit has passed.
            if (SystemClock.uptimeMillis() - pauseStateStartTime > resumeFromPauseAfterMilliseconds) {
                switchState(STATE_AUTO);
            }
        }

        if (state == STATE_AUTO) {
            runAutoState();
        }
    }

    public void setSpeed(final SlideSpeed speed) {
        // Default implementation intentionally left blank. Override if you want to take
        // action on speed.
    }

    /**
     * Sets the screen saver manager.
     * @param manager The screen saver manager.
     */
    public final void setManager(final ScreenSaverManager manager) {
        this.screenSaverManager = manager;
    }

    /**
     * To be overridden by derived classes if they need to know absolutely that a given drawable
     * is no longer being displayed in any fashion.
     *
     * Default implementation does nothing intentionally.
     */
    public void invalidateData() {
    }
}
