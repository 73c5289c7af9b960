/*
 * Runs as a looping AbstractAnim in which each loop is one slide. onUpdate notices the elapsed
 * time falling back and advances the index. show requests the next items, commits the chosen one
 * to the drawable list, makes it the only opaque drawable and fits it to the view. setData must
 * come before the animation starts, because onStart and onUpdate read the drawable list.
 */
package com.amazon.gallery.framework.gallery.slideshow;

import android.graphics.RectF;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;

/**
 * Shows the slideshow's items one after the other, each for the slide duration, over the whole
 * view, looping until stopped.
 */
public class SlideshowAnimation extends AbstractAnim {
    /**
     * Used until setSpeed changes the duration. One loop of the animation is one slide.
     */
    private static final long DEFAULT_SLIDE_DURATION = 5000L;

    private SlideshowDrawableList drawableList;
    private int currentIndex;
    private int preloadCount;
    private long lastElapsedTime;
    private final RectF viewRect = new RectF();

    public SlideshowAnimation() {
        super(DEFAULT_SLIDE_DURATION);
        setLoop();
        // Stays false until setData supplies the list.
        isDataSet = false;
    }

    /**
     * @param preloadCount how many items from the shown one on are loaded ahead
     */
    public final void setData(int startIndex, SlideshowDrawableList drawableList, int preloadCount) {
        this.currentIndex = startIndex;
        this.drawableList = drawableList;
        // At least the shown item is always requested: a preloadCount of 0 or less becomes 1.
        this.preloadCount = Math.max(1, preloadCount);
        isDataSet = true;
    }

    /**
     * @param slideDuration how long each item shows, in milliseconds
     */
    public final void setSpeed(long slideDuration) {
        setDuration(slideDuration);
    }

    /**
     * Sets the area the items fill.
     */
    public final synchronized void setViewSize(int width, int height) {
        viewRect.set(0, 0, width, height);
    }

    public final boolean isPaused() {
        return state == 3;
    }

    public final void onPause() {
        pause();
    }

    public final void onResume() {
        synchronized (stateLock) {
            // Sets the base state under its lock and then asks for a render, because the view
            // draws only on request.
            state = 1;
        }
        RenderDecision.needsRender();
    }

    @Override
    public void onStart() {
        // Resetting to 0 keeps the first update from looking like a wrap.
        lastElapsedTime = 0;
        show(currentIndex);
    }

    @Override
    public void onUpdate(long deltaTime) {
        // Each loop of the animation starts over from an elapsed time of zero: the next slide.
        if (elapsedTime < lastElapsedTime) {
            // Wraps to 0 after the last item: with 4 items, index 3 goes to 0. Math.max(1, ...)
            // stops an empty list from dividing by zero.
            currentIndex = (currentIndex + 1) % Math.max(1, drawableList.getItemCount());
            show(currentIndex);
        }
        lastElapsedTime = elapsedTime;
    }

    @Override
    public void onStop() {
    }

    private synchronized void show(int index) {
        final int count = drawableList.getItemCount();
        if (count == 0) {
            return;
        }
        // Requests up to preloadCount items, starting at the shown one and wrapping around. For
        // example, count 5, index 4 and preloadCount 3 request items 4, 0 and 1.
        for (int i = 0; i < preloadCount && i < count; i++) {
            drawableList.getItem((index + i) % count);
        }
        drawableList.commit(index);
        final MediaItemDrawable front = drawableList.getFrontItem();
        for (MediaItemDrawable drawable : drawableList.getDrawables()) {
            // Only the front drawable is opaque, so each slide cuts straight to the next without
            // blending.
            drawable.setAlpha(drawable == front ? 1.0f : 0.0f);
        }
        // Before the view has a size the rect is empty and the front keeps its own bounds.
        // setViewSize synchronizes on the same object, so the rect is never read while half set.
        if (!viewRect.isEmpty()) {
            front.setRect(viewRect);
        }
        front.requestForTexture();
    }
}
