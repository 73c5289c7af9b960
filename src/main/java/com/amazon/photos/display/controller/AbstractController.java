/*
 * Base gesture handler for one view mode. Drags go straight to the state manager's scrollBy. A
 * fling stores a velocity that onFrame turns into decaying scroll steps, asking for another frame
 * each time until the speed falls below the minimum. Touch down, delete start and rotation cancel
 * a running fling. Most callbacks are empty hooks that subclasses override for their mode.
 */
package com.amazon.photos.display.controller;

import android.os.SystemClock;

import com.amazon.photos.display.GLView;
import com.amazon.photos.display.configuration.AbstractConfiguration;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.layout.AbstractLayout;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.model.Metadata;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Turns the gestures the {@link GLView} recognises into changes of the photo view, for one view
 * mode. By default a drag scrolls the layout and a fling keeps it scrolling, slowing down, frame
 * by frame; subclasses add what their mode does with taps and pinches.
 */
public abstract class AbstractController {

    /** The share of a fling's speed kept after a second. */
    private static final float FLING_DECAY_PER_SECOND = 0.05f;

    /** Below this speed, in pixels per second, a fling stops. */
    private static final float MIN_FLING_VELOCITY = 20.0f;

    @NonNull
    protected final StateManager stateManager;

    /**
     * When both velocities are zero, no fling is running; onFrame checks this first and returns.
     */
    private float flingVelocityX;
    private float flingVelocityY;
    /**
     * Uptime in milliseconds of the last fling step, so each step moves by the real time elapsed
     * rather than a fixed frame length.
     */
    private long lastFrameTime;

    protected AbstractController(@NonNull final StateManager stateManager) {
        this.stateManager = stateManager;
    }

    /**
     * The controllers ask for frames through the state manager, which holds the same view.
     */
    public void setSurfaceView(@NonNull final GLView surfaceView) {
    }

    /** A finger went down: a running fling stops. */
    public void onTouchDown(final float x, final float y) {
        stopFling();
    }

    public void onTouchUp(final float x, final float y) {
    }

    public void onTap(final float x, final float y) {
    }

    public void onDoubleTap(final float x, final float y) {
    }

    public void onLongTap(final float x, final float y) {
    }

    public void onTwoFingerTap() {
        // The configuration may be absent, and then a two-finger tap does nothing.
        final AbstractConfiguration configuration = stateManager.getConfiguration();
        if (configuration != null) {
            configuration.exitOnTwoFingerTap();
        }
    }

    public void onStartPinch(final float xA, final float yA, final float xB, final float yB) {
    }

    /**
     * @param scale the spacing of the fingers relative to their spacing at the last move
     */
    public void onPinch(final float xA, final float yA, final float xB, final float yB, final float scale) {
    }

    public void onEndPinch(final float xA, final float yA, final float xB, final float yB) {
    }

    /** The finger moved by the distance since the last move. */
    public void onRelativeMove(final float dx, final float dy) {
        stateManager.scrollBy(dx, dy);
    }

    /**
     * The finger left the screen moving at the velocity, in pixels per second: the layout keeps
     * scrolling.
     */
    public void onFling(final float velocityX, final float velocityY) {
        flingVelocityX = velocityX;
        flingVelocityY = velocityY;
        // Starting the clock here makes the first onFrame step cover the time since the release.
        lastFrameTime = SystemClock.uptimeMillis();
        // Asks for a frame so that onFrame runs and takes the first step.
        stateManager.requestRender();
    }

    /**
     * Runs once a frame on the GL thread: moves a fling on.
     */
    public void onFrame() {
        if (flingVelocityX == 0 && flingVelocityY == 0) {
            return;
        }
        final long now = SystemClock.uptimeMillis();
        // Stepping by elapsed time keeps the distance and slowdown the same at any frame rate.
        final float seconds = (now - lastFrameTime) / 1000f;
        lastFrameTime = now;
        stateManager.scrollBy(flingVelocityX * seconds, flingVelocityY * seconds);
        // The decay over the elapsed time is 0.05^t, about 0.951 for a 1/60 s frame. A 2000 px/s
        // fling falls to 100 px/s after one second, and below 20 px/s after about 1.54 s, when it
        // stops.
        final float decay = (float) Math.pow(FLING_DECAY_PER_SECOND, seconds);
        flingVelocityX *= decay;
        flingVelocityY *= decay;
        // Speed is the length of the velocity vector, so a diagonal fling stops on its combined
        // speed, not per axis.
        if (Math.hypot(flingVelocityX, flingVelocityY) < MIN_FLING_VELOCITY) {
            stopFling();
        } else {
            stateManager.requestRender();
        }
    }

    protected void stopFling() {
        flingVelocityX = 0;
        flingVelocityY = 0;
    }

    /**
     * The device is about to turn: keeps the item in focus, to show it again after the turn.
     */
    public void prepareRotation() {
        stopFling();
        final AbstractLayout<? extends Metadata, ? extends GLDrawable> layout = stateManager.getLayout();
        // With no layout or nothing focused, the saved focus is left as it was.
        final HitTestResult<? extends GLDrawable> focused = layout == null ? null : layout.getFocusedDrawable();
        if (focused != null && focused.drawable.hasMetadata()) {
            // Stores the focused item's id in the current state with the centre view position.
            stateManager.getCurrentState().setFocusedId(focused.drawable.getMetadata().getId(),
                    AbstractLayout.ViewPosition.CENTER.getValue());
        }
    }

    /** The context menu this controller opened was closed. */
    public void onContextMenuDismiss() {
    }

    /** A delete of items shown is about to run. */
    public void onStartDelete() {
        stopFling();
    }

    /**
     * The items were deleted on the server; a delete of a selection leaves the selection mode.
     */
    public void onPostDelete(final boolean editMode) {
        // Without editMode the current state mode is kept.
        if (editMode) {
            stateManager.switchStateMode(ViewState.StateMode.NONE);
        }
    }
}
