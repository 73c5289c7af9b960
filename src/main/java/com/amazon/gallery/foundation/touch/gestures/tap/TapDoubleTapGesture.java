/*
 * Matches down and up, then optionally a second down and up, failing on any move or second finger
 * during a press. verify chooses the reported type from where the graph ended up after a commit. A
 * tap is delayed by the double tap timeout when double taps are on, so a second tap can turn it
 * into a double tap. The reported type is kept in a field that getGestureType returns.
 */
package com.amazon.gallery.foundation.touch.gestures.tap;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.amazon.gallery.foundation.touch.TouchStateMachine;
import com.amazon.gallery.foundation.touch.gestures.template.GraphNode;
import com.amazon.gallery.foundation.touch.gestures.template.SimpleGesture;

/**
 * A finger put down and lifted without moving, before a long press: a tap. With double taps
 * enabled the tap is reported only after the double tap timeout, and a second tap within it makes
 * a double tap instead.
 */
public final class TapDoubleTapGesture extends SimpleGesture {
    /**
     * When false, each tap is notified at once and no double tap is ever reached.
     */
    public boolean doubleTapEnabled = true;

    private final GraphNode tap = new GraphNode(true);
    private final GraphNode doubleTap = new GraphNode(true);
    private GestureType gestureType = GestureType.TAP;

    public TapDoubleTapGesture() {
        GraphNode firstDown = new GraphNode(false);
        GraphNode firstUp = new GraphNode(false);
        GraphNode secondDown = new GraphNode(false);
        zero.graph.put(TouchType.DOWN, firstDown);
        firstDown.graph.put(TouchType.UP, tap);
        tap.moveToOnCommit = firstUp;
        firstUp.graph.put(TouchType.DOWN, secondDown);
        secondDown.graph.put(TouchType.UP, doubleTap);
        doubleTap.moveToOnCommit = zero;
        // A move or second finger during either press cancels back to zero.
        for (GraphNode down : new GraphNode[] {firstDown, secondDown}) {
            down.graph.put(TouchType.MOVE, zero);
            down.graph.put(TouchType.POINTER_DOWN, zero);
        }
        currentNode = zero;
    }

    @Override
    public TouchStateMachine.VerificationState verify(TouchType touchType, MotionEvent motionEvent) {
        TouchStateMachine.VerificationState state = super.verify(touchType, motionEvent);
        if (state == TouchStateMachine.VerificationState.NOTIFY) {
            // After a commit, matching has gone on to the commit node's moveToOnCommit: zero after
            // the double tap, firstUp after the tap, and that tells the two apart.
            gestureType = currentNode == zero ? GestureType.DOUBLE_TAP : GestureType.TAP;
            if (gestureType == GestureType.TAP) {
                if (doubleTapEnabled) {
                    // The graph waits at firstUp; a second DOWN before the delay ends cancels the
                    // delayed tap and goes on towards a double tap.
                    return TouchStateMachine.VerificationState.NOTIFY_AFTER_DELAY;
                }
                // Without double taps, returning to zero makes the next DOWN start a new tap
                // instead of a second one.
                currentNode = zero;
            }
        }
        return state;
    }

    @Override
    public void resetGestureOnNotify() {
        // Once the delayed tap is notified, a later touch starts a fresh tap rather than a double
        // tap.
        currentNode = zero;
    }

    @Override
    public GestureType getGestureType() {
        return gestureType;
    }

    @Override
    public long getHoldTimeMills() {
        return ViewConfiguration.getDoubleTapTimeout();
    }

    @Override
    public long getGestureMaxTimeLimitMills() {
        // A press held past the long press timeout fails as a tap.
        return ViewConfiguration.getLongPressTimeout();
    }
}
