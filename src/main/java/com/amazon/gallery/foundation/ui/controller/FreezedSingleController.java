/*
 * A NoOpController that swallows gestures while frozen: it registers on GlobalMessagingBus when
 * constructed, a FREEZE event turns the flag on and any other action turns it off, and the
 * overridden gesture callbacks simply return that flag. When frozen, callers see the tap, fling,
 * touch, pinch, drag and double-tap events as handled, yet nothing moves. Before any event
 * arrives, or after RELEASE, they report false.
 */
package com.amazon.gallery.foundation.ui.controller;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.squareup.otto.Subscribe;

/**
 * Single point controller customized for image view
 */

public class FreezedSingleController extends NoOpController {
    private static final String TAG = FreezedSingleController.class.getName();

    /**
     * Starts false, so gestures are not consumed until a FREEZE event is received; only
     * onFreezeEvent changes it.
     */
    private boolean isEnable;

    public FreezedSingleController() {
        isEnable = false;
        // Registering in the constructor means each instance gets FreezeEvent posts for as long as
        // it stays on the bus.
        GlobalMessagingBus.register(this);
    }

    public static final class FreezeEvent {
        public enum Action {
            FREEZE, //activate controller
            RELEASE //deactivate controller
        }

        public final Action action;

        public FreezeEvent(Action action) {
            this.action = action;
        }
    }

    /**
     * Otto calls this for each posted FreezeEvent; since the test is only against FREEZE, RELEASE
     * or any other action clears the flag.
     */
    @Subscribe
    public void onFreezeEvent(FreezeEvent fEvent) {
        if (fEvent.action == FreezeEvent.Action.FREEZE) {
            isEnable = true;
            GLogger.i(TAG, "FreezeController Activated");
        } else {
            isEnable = false;
            GLogger.i(TAG, "FreezeController Deactivated");
        }
    }

    //return isEnable as default
    @Override
    public final boolean onTap(final float x, final float y) { return isEnable; }

    /**
     * Long tap and two-finger tap are not overridden, so they keep returning false even while
     * frozen.
     */
    @Override
    public final boolean onFling(float weightX, float weightY) { return isEnable; }

    @Override
    public final boolean onTouchDown(float x, float y) { return isEnable; }

    @Override
    public final boolean onTouchUp(float x, float y) { return isEnable; }

    @Override
    public final boolean onStartPinch(final float xA, final float yA, final float xB, final float yB) { return isEnable; }

    @Override
    public final boolean onPinch(final float xA, final float yA, final float xB, final float yB, final float newScale) { return isEnable; }

    @Override
    public final boolean onDrag(final float deltaX, final float deltaY) { return isEnable; }

    @Override
    public final boolean onDragFinished() { return isEnable; }

    @Override
    public final boolean onDoubleTap(final float x, final float y) { return isEnable; }
}
