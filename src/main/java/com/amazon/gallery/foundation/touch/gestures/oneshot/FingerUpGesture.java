/*
 * One-node graph: each UP commits and returns to zero, notifying once per lift of the last finger.
 */
package com.amazon.gallery.foundation.touch.gestures.oneshot;

import com.amazon.gallery.foundation.touch.gestures.template.Gesture;
import com.amazon.gallery.foundation.touch.gestures.template.GraphNode;
import com.amazon.gallery.foundation.touch.gestures.template.SimpleGesture;

/**
 * The last finger leaves the screen. Satisfied at once, every time.
 */
public final class FingerUpGesture extends SimpleGesture {

    public FingerUpGesture() {
        GraphNode done = new GraphNode(true);
        done.moveToOnCommit = zero;
        // Only UP is mapped; a POINTER_UP from one of several fingers does not match.
        zero.graph.put(TouchType.UP, done);
        currentNode = zero;
    }

    @Override
    public Gesture.GestureType getGestureType() {
        return Gesture.GestureType.FINGER_UP;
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
