/*
 * Contract between a gesture recogniser and TouchStateMachine. verify advances the recogniser by
 * one classified event. The other methods supply the type and state reported to listeners, the
 * notify count and the timing limits, and resetGestureOnNotify is called once listeners have been
 * told.
 */
package com.amazon.gallery.foundation.touch.gestures.template;

import android.view.MotionEvent;

import com.amazon.gallery.foundation.touch.TouchStateMachine;

/**
 * A gesture recognised from a stream of touch events. TouchStateMachine hands each event to every
 * gesture and notifies its listeners of those that are satisfied.
 */
public interface Gesture {

    /**
     * A touch event as TouchStateMachine classifies it.
     */
    enum TouchType {
        DOWN,
        POINTER_DOWN,
        MOVE,
        POINTER_UP,
        UP
    }

    /**
     * One gesture may report more than one type: TapDoubleTapGesture reports TAP or DOUBLE_TAP.
     */
    enum GestureType {
        TAP,
        DOUBLE_TAP,
        LONG_TAP,
        TWO_FINGER_TAP,
        FINGER_DOWN,
        FINGER_UP,
        DRAG,
        PINCH,
        FLING
    }

    /**
     * Advances the gesture by one event and tells whether it is satisfied now, after the hold
     * time unless another event comes first, or not.
     */
    TouchStateMachine.VerificationState verify(TouchType touchType, MotionEvent motionEvent);

    GestureState getGestureState();

    GestureType getGestureType();

    /**
     * Raises the count that getExecuteCount returns; PinchGesture sets it back to zero when a
     * pinch ends.
     */
    void incrementExecuteCount();

    /**
     * How many times the gesture was notified since it began.
     */
    int getExecuteCount();

    /**
     * Delay of a NOTIFY_AFTER_DELAY notification.
     */
    long getHoldTimeMills();

    /**
     * Time from the first event by which the gesture must be complete, or 0 for no limit.
     */
    long getGestureMaxTimeLimitMills();

    /**
     * Called after the listeners were notified.
     */
    void resetGestureOnNotify();
}
