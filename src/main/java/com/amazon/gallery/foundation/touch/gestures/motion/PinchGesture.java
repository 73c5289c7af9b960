/*
 * Builds a graph that reaches its waiting node only when a second finger comes down before any
 * move. Every move after that commits and returns to twoDown. verify wraps the base matching to
 * zero the execute count whenever the graph is back at its start.
 */
package com.amazon.gallery.foundation.touch.gestures.motion;

import android.view.MotionEvent;

import com.amazon.gallery.foundation.touch.TouchStateMachine;
import com.amazon.gallery.foundation.touch.gestures.template.GraphNode;
import com.amazon.gallery.foundation.touch.gestures.template.SimpleGesture;

/**
 * Two fingers put down before either moved, then moved: satisfied at every move until a finger
 * is lifted. The execute count starts again with each pinch, so its first notification counts 1.
 */
public final class PinchGesture extends SimpleGesture {

    public PinchGesture() {
        GraphNode down = new GraphNode(false);
        GraphNode twoDown = new GraphNode(false);
        GraphNode moved = new GraphNode(true);
        zero.graph.put(TouchType.DOWN, down);
        down.graph.put(TouchType.POINTER_DOWN, twoDown);
        // A move before the second finger makes this a drag, not a pinch.
        down.graph.put(TouchType.MOVE, zero);
        down.graph.put(TouchType.UP, zero);
        twoDown.graph.put(TouchType.MOVE, moved);
        // Lifting either finger ends the pinch.
        twoDown.graph.put(TouchType.POINTER_UP, zero);
        twoDown.graph.put(TouchType.UP, zero);
        // Back to twoDown after each notified move, so every further move notifies again.
        moved.moveToOnCommit = twoDown;
        currentNode = zero;
    }

    @Override
    public TouchStateMachine.VerificationState verify(TouchType touchType, MotionEvent motionEvent) {
        TouchStateMachine.VerificationState state = super.verify(touchType, motionEvent);
        // For example, a pinch notified five times and then ended by POINTER_UP drops to zero
        // here, so the next pinch's first notification counts 1 again.
        if (currentNode == zero) {
            executeCount = 0;
        }
        return state;
    }

    @Override
    public GestureType getGestureType() {
        return GestureType.PINCH;
    }

    @Override
    public long getHoldTimeMills() {
        return 0;
    }

    @Override
    public long getGestureMaxTimeLimitMills() {
        return 0;
    }
}
