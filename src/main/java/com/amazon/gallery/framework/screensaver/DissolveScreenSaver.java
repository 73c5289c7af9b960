/*
 * Cycles through a media collection by cross-fading two drawables: slot 0 is on screen and slot 1
 * holds the next item, preloaded at alpha 0. runAutoState is polled repeatedly and starts the
 * dissolve once cycleTime has passed and the next texture is final, or once it has waited 10
 * seconds longer than that. When the dissolve ends, TransitionListener.onStop moves slot 1 into
 * slot 0, loads the item at the new nextIndex into slot 1 and restarts the cycle timer. next and
 * previous change direction and reload slot 1. During a dissolve they instead queue an advance and
 * cut the animation to 1 ms. init must run on a non-empty collection before cycling, and setSpeed
 * supplies cycleTime.
 */
package com.amazon.gallery.framework.screensaver;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.amazon.gallery.foundation.anim.AnimationListener;
import com.amazon.gallery.foundation.anim.DissolveAnim;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.utils.math.MathUtils;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.screensaver.preference.SlideSpeed;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DissolveScreenSaver extends InteractiveScreenSaver {
    private static final String TAG = DissolveScreenSaver.class.getName();

    protected TransitionListener transitionListener;
    protected DissolveAnim transitionAnim;

    private final PointF translation = new PointF();

    private final PointF scale = new PointF();

    /**
     * Slot 0 is the front, displayed item and slot 1 is the incoming item. The constructor fills
     * both with placeholders, so getDrawables and onStop never see nulls before init.
     */
    protected MediaItemDrawable[] currentDrawables;

    protected int currentIndex;

    protected int nextIndex;

    protected long cycleTime;

    /**
     * +1 moves forward and -1 moves backward; it decides which way nextIndex moves after each
     * transition.
     */
    protected int directionOfNext;

    /**
     * Uptime in ms at which the current slide began, and -1 before init. The value 0 is a signal,
     * set by updateCycleStartTime in state 1, that tells runPauseState to transition at once.
     */
    private long cycleStartTime;

    protected boolean isWaitForLoadingTimeElapsed;

    /**
     * False from startTransition until the transition's onStop; while false, next and previous
     * queue their advance instead of acting.
     */
    private volatile boolean canAdvance;

    protected volatile boolean advanceAfterTransition;

    /**
     * Cleared by invalidateData; the fresh data is only loaded when the cycle wraps back to index
     * 0.
     */
    private volatile boolean dataValid;

    private ExecutorService textureWarmUpService;

    public enum TransitionReason {
        WAIT_FOR_LOADING_ELAPSED,
        NORMAL_CYCLE_TIME_ELAPSED,
    }

    private enum MetricEvent {
        PhotoShown, VideoShown;
    }

    public DissolveScreenSaver() {
        super();
        dataValid = true;
        canAdvance = true;
        advanceAfterTransition = false;
        isWaitForLoadingTimeElapsed = false;
        cycleStartTime = -1;
        directionOfNext = 1;
        currentDrawables = new MediaItemDrawable[]{
                MediaItemDrawablePlaceholder.getPlaceholder(),
                MediaItemDrawablePlaceholder.getPlaceholder()
        };
        transitionListener = new TransitionListener();
        transitionAnim = new DissolveAnim();
        textureWarmUpService = null;
    }

    @Override
    public void setup(RectF clientArea) {
        super.setup(clientArea);
        nextIndex = 0;
        cycleStartTime = -1;

        // modify existing instances instead of creating new
        translation.set(0, 0);
        scale.set(1, 1);

        Matrix.setIdentityM(matrix, 0);
        // The negative y scale flips the drawing vertically.
        Matrix.scaleM(matrix, 0, scale.x, -scale.y, 1.f);

        transitionAnim.listener = transitionListener;
        canAdvance = true;
    }

    @Override
    public final void setMediaItemList(List<MediaItem> mediaItems) {
        super.setMediaItemList(mediaItems);
    }

    /**
     * Resets the scale to 1 and the translation to 0, then applies the rect that
     * MathUtils.scaleToFit computes from the item's width, height and the client area, then
     * recomputes screen visibility.
     */
    protected static void scaleMediaItemToFit(MediaItemDrawable item, RectF clientArea) {
        final MediaItem mediaItem = item.getMediaItem();
        final float width = mediaItem.getWidth();
        final float height = mediaItem.getHeight();

        item.setScale(1, 1, 1);
        item.setRect(MathUtils.scaleToFit(width, height, clientArea));
        item.translate(0, 0);
        item.calcScreenVisibility(clientArea);
    }

    @Override
    public final int getCurrentImageIndex() {
        return currentIndex;
    }
    /**
     * Wraps at both ends. With collectionSize 5, index 4 with step +1 gives 0, and index 0 with
     * step -1 gives 4. It is only called with steps of +1 or -1.
     */
    private int advanceIndexAndCycle(int index, int step) {
        int newIndex = index + step;

        if (newIndex > collectionSize - 1) {
            newIndex = 0;
        } else if (newIndex < 0) {
            newIndex = collectionSize - 1;
        }

        return newIndex;
    }

    @Override
    public final void init(final int index) {
        // On an empty collection the placeholders, indices and timer are left as they are.
        if (collectionSize != 0) {
            // pre-load the next item from the end so it will be ready if the user presses previous when index = 0
            MediaItemDrawable nextItem = initItem(collection.get(collectionSize - 1));
            nextItem.requestForTexture();

            // set first item and track metric
            currentDrawables[0] = initItem(collection.get(positiveModulus(index, collectionSize)));
            currentDrawables[0].requestForTexture();
            trackDisplayedMediaItem(currentDrawables[0].getMediaItem());
            // setup next item
            currentDrawables[1] = initItem(collection.get(positiveModulus(index + 1, collectionSize)));
            currentDrawables[1].requestForTexture();
            currentDrawables[1].setAlpha(0.f);

            // setup initial z positions
            setZOrderPositions(currentDrawables[0], currentDrawables[1]);
            cycleStartTime = SystemClock.uptimeMillis();
            // positiveModulus wraps out-of-range start indexes: with index 7 and size 5 the
            // current item is 2 and the next is 3.
            currentIndex = positiveModulus(index, collectionSize);
            directionOfNext = 1;
            nextIndex = advanceIndexAndCycle(currentIndex, directionOfNext);
            screenSaverManager.setLoadingSpinnerEnabled(true);
            screenSaverManager.setWaitForLoading(false);
            isWaitForLoadingTimeElapsed = false;
        }
    }

    public final void onStart() {
        super.onStart();
        startAnimation();
        // The executor is only created here, and onStop shuts it down, so onStop relies on onStart
        // having run first.
        textureWarmUpService = Executors.newSingleThreadExecutor();
    }

    protected void startAnimation() {
        DissolveAnim da = new DissolveAnim();
        // This standalone animation has no listener, so it only fades the current drawable in over
        // getTransitionTime and never rotates the slots.
        da.setData(null, currentDrawables[0], getTransitionTime());
        da.start();
    }

    public void onStop() {
        super.onStop();
        if (!transitionAnim.isStopped()) {
            transitionAnim.stop();
        }
        for (int i = 0, length = currentDrawables.length; i < length; i++) {
            currentDrawables[i].onHidden();
        }
        // Shuts down the single-thread executor created in onStart.
        textureWarmUpService.shutdown();
    }
    /**
     * Configure item property
     */
    protected MediaItemDrawable initItem(MediaItem item) {
        final MediaItemDrawable drawable = mediaItemDrawableFactory.createMediaItemDrawable(item);
        drawable.setAlphaEnabled();
        drawable.setEnableBrightnesAnim();
        scaleMediaItemToFit(drawable, clientArea);

        return drawable;
    }

    @Override
    public final List<? extends AbstractDrawable> getDrawables() {
        return Arrays.asList(currentDrawables);
    }

    @Override
    protected void onScreenSaverResume() {
        super.onScreenSaverResume();
        // Restarts the timer so the resumed slide gets a full cycleTime before the next dissolve.
        cycleStartTime = SystemClock.uptimeMillis();
        stopTransitionAnims();
    }

    @Override
    protected void onScreenSaverPause() {
        super.onScreenSaverPause();
        stopTransitionAnims();
    }

    @Override
    public final void runAutoState() {
        if(currentDrawables[0] == null) {
            return;
        }
        long elapsedTime = SystemClock.uptimeMillis() - cycleStartTime;
        // Requiring a stopped animation keeps a running dissolve from being restarted on every
        // poll.
        if (elapsedTime > cycleTime && transitionAnim.isStopped()) {
            // wait for loading the next item if it is not ready, unless the time elapsed.
            MediaItemDrawable nextDrawable = currentDrawables[1];
            if (isWaitForLoadingTimeElapsed || nextDrawable.isTextureFinal()) {
                TransitionReason reason;
                if (isWaitForLoadingTimeElapsed) {
                    reason = TransitionReason.WAIT_FOR_LOADING_ELAPSED;
                } else {
                    reason = TransitionReason.NORMAL_CYCLE_TIME_ELAPSED;
                }
                startTransition();
                screenSaverManager.setWaitForLoading(false);
                isWaitForLoadingTimeElapsed = false;
           } else {
                // Example: with cycleTime 6000 and elapsedTime 17000, the wait is 11000, which is
                // more than 10000. The flag is set, so the next poll transitions even though the
                // texture is still not final.
                long waitForLoadingTime = elapsedTime - cycleTime;
                screenSaverManager.setWaitForLoading(true);
                if (waitForLoadingTime > 10000L) {
                    isWaitForLoadingTimeElapsed = true;
                }
            }
        }
    }

    @Override
    public final void runPauseState() {
        // A 0 here comes from next or previous pressed while paused. One transition runs and the
        // timer is reset, so each press advances exactly one slide.
        if (cycleStartTime == 0) {
            stopTransitionAnims();
            startTransition();
            cycleStartTime = SystemClock.uptimeMillis();
        }
    }

    protected void startTransition() {
        canAdvance = false;
        MediaItemDrawable drawable0 = currentDrawables[0];
        MediaItemDrawable drawable1 = currentDrawables[1];

        // Fades from slot 0 to slot 1. transitionAnim carries the TransitionListener attached in
        // setup.
        transitionAnim.setData(drawable0, drawable1, getTransitionTime());
        transitionAnim.start();
    }

    protected final class TransitionListener implements AnimationListener {
        @Override
        public final void onStart() {
            // set z order positions in case they have moved
            setZOrderPositions(currentDrawables[1], currentDrawables[0]);
            // set alpha to establish order
            currentDrawables[1].setAlpha(0);
            currentDrawables[0].setAlpha(1);
            // The incoming item is counted for metrics when its fade starts, not when it ends.
            trackDisplayedMediaItem(currentDrawables[1].getMediaItem());
        }

        @Override
        public final void onStop() {
            // Transition finished, rebuild currentDrawables array
            if (collectionSize > 0) {
                // Update index
                currentIndex = nextIndex;
                // Example: with currentIndex 4, size 5 and direction +1, the new current item is
                // 4's successor and nextIndex wraps to 0.
                nextIndex = advanceIndexAndCycle(nextIndex, directionOfNext);

                // If new set of data is ready, reload the data and start from the 0th index
                if (nextIndex == 0 && !dataValid) {
                    screenSaverManager.reloadData();
                    dataValid = true;
                }

                try {
                        MediaItemDrawable tmpDrawable =
                            initItem(collection.get(nextIndex));
                        scaleMediaItemToFit(tmpDrawable, clientArea);

                    // Set next drawable to new item and make visible
                    tmpDrawable.onVisible();
                    tmpDrawable.setAlpha(0);

                    // Hide previous item
                    currentDrawables[0].onHidden();

                    // Rearrange drawables
                    currentDrawables[0] = currentDrawables[1];
                    currentDrawables[1] = tmpDrawable;
                } catch (IndexOutOfBoundsException e) {
                    // Stop attempting to cycle screen saver if all media items are removed
                    return;
                }

                // Set z positions
                setZOrderPositions(currentDrawables[0], currentDrawables[1]);
                // Leaves the new front fully opaque and the new back at alpha 0.
                currentDrawables[0].setAlpha(1);

                // For a queued advance, updateCycleStartTime makes the next transition start on
                // the next poll. canAdvance stays false, so repeated presses keep queuing until
                // that transition ends.
                if (advanceAfterTransition) {
                    advanceAfterTransition = false;
                    updateCycleStartTime();
                } else {
                    cycleStartTime = SystemClock.uptimeMillis();
                    canAdvance = true;
                }
            }
        }
    }

    private static int positiveModulus(int i, int mod) {
        // Java's % keeps the sign of i, so -1 % 5 is -1, which becomes 4. A mod of 0 would throw
        // ArithmeticException; init only calls this with a nonzero size.
        i %= mod;
        return (i < 0) ? i + mod : i;
    }

    /**
     * Assume first != second, neither are null, and positions not null
     */
    private static void setZOrderPositions(MediaItemDrawable frontItem,
            MediaItemDrawable backItem) {
        float[] position1 = frontItem.getPos();
        float[] position2 = backItem.getPos();
        // Keeps x and y and puts the front item at z 0.02, ahead of the back item at z -0.02.
        frontItem.setPos(position1[0], position1[1], 0.02F);
        backItem.setPos(position2[0], position2[1], -0.02F);
    }

    @Override
    public void setSpeed(SlideSpeed speed) {
        // Cycle times are in milliseconds; any other speed uses the SLOW value.
        switch (speed) {
            case FAST:
                cycleTime = 4000;
                break;
            case MEDIUM:
                cycleTime = 6000;
                break;
            case SLOW:
                cycleTime = 8000;
                break;
            default:
                cycleTime = 8000;
        }
    }

    public final void invalidateData() {
        dataValid = false;
    }

    protected long getTransitionTime() {
        // Length of the dissolve in milliseconds, shared by startAnimation and startTransition.
        return 600;
    }

    @Override
    protected final void next() {
        // During a transition this records the direction, marks the advance as pending and sets
        // the running animation's duration to 1 ms.
        if (!canAdvance) {
            directionOfNext = 1;
            advanceAfterTransition = true;
            updateCycleStartTime();
            transitionAnim.setDuration(1);
        } else {
            super.next();

            stopTransitionAnims();

            // Slot 1 was loaded for the other direction, so it is reloaded. When the direction
            // already matches, slot 1 already holds the right item.
            if (directionOfNext != 1) {
                directionOfNext = 1;
                setupImagesForAdvance(directionOfNext);
            }

            updateCycleStartTime();
        }
    }

    @Override
    protected final void previous() {
        if (!canAdvance) {
            directionOfNext = -1;
            advanceAfterTransition = true;
            updateCycleStartTime();
            transitionAnim.setDuration(1);
        } else {
            super.previous();

            stopTransitionAnims();

            if (directionOfNext != -1) {
                directionOfNext = -1;
                setupImagesForAdvance(directionOfNext);
            }

            updateCycleStartTime();
        }
    }

    private void updateCycleStartTime() {
        // In state 0, the start time is moved one cycleTime into the past, so runAutoState
        // transitions on a later poll. In state 1, it is set to 0, the signal runPauseState
        // watches for. Other states leave it unchanged.
        switch (state) {
            case 0:
                cycleStartTime = SystemClock.uptimeMillis() - cycleTime;
                break;
            case 1:
                cycleStartTime = 0;
                break;
        }
    }

    protected void stopTransitionAnims() {
        if (!transitionAnim.isStopped()) {
            transitionAnim.stop();
        }
    }

    private void setupImagesForAdvance(int direction) {
        // Recomputes nextIndex from currentIndex in the given direction and replaces slot 1 with
        // that item, hidden at alpha 0.
        nextIndex = advanceIndexAndCycle(currentIndex, direction);
        MediaItemDrawable drawable = initItem(collection.get(nextIndex));
        scaleMediaItemToFit(drawable, clientArea);
        drawable.requestForTexture();
        drawable.setAlpha(0);
        this.currentDrawables[1] = drawable;
    }

    private void trackDisplayedMediaItem(MediaItem mediaItem) {
        // Does nothing without a profiler; any type other than VIDEO counts as a photo.
        if (profiler != null) {
            MediaType type = mediaItem.getType();
            if (type == MediaType.VIDEO) {
                profiler.trackEvent(MetricEvent.VideoShown);
            } else {
                profiler.trackEvent(MetricEvent.PhotoShown);
            }
        }
    }
}
