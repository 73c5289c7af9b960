/*
 * A DOWN reaches the commit node at once. verify turns that immediate notification into a delayed
 * one, so the listeners hear of it only after the long press timeout, given as the hold time.
 */
package com.amazon.gallery.foundation.touch.gestures.tap;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.amazon.gallery.foundation.touch.TouchStateMachine;
import com.amazon.gallery.foundation.touch.gestures.template.GraphNode;
import com.amazon.gallery.foundation.touch.gestures.template.SimpleGesture;

/**
 * A finger held down, without another event, for the long press timeout.
 */
public final class LongTapGesture extends SimpleGesture {

    public LongTapGesture() {
        GraphNode held = new GraphNode(true);
        held.moveToOnCommit = zero;
        // The DOWN itself commits; the waiting is left to the delayed notification.
        zero.graph.put(TouchType.DOWN, held);
        currentNode = zero;
    }

    /**
     * Any later event reaching TouchStateMachine cancels the delayed notification.
     */
    @Override
    public TouchStateMachine.VerificationState verify(TouchType touchType, MotionEvent motionEvent) {
        TouchStateMachine.VerificationState state = super.verify(touchType, motionEvent);
        // Every other state passes through unchanged.
        return state == TouchStateMachine.VerificationState.NOTIFY
                ? TouchStateMachine.VerificationState.NOTIFY_AFTER_DELAY : state;
    }

    @Override
    public GestureType getGestureType() {
        return GestureType.LONG_TAP;
    }

    @Override
    public long getHoldTimeMills() {
        // This is the delay used for NOTIFY_AFTER_DELAY.
        return ViewConfiguration.getLongPressTimeout();
    }

    @Override
    public long getGestureMaxTimeLimitMills() {
        return 0;
    }
}
