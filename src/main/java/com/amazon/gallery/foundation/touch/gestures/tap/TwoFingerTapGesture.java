/*
 * Matches DOWN, a second finger down, one finger lifted (POINTER_UP) and then the last lifted
 * (UP). A move at any step, or lifting the only finger first, cancels back to zero. The whole
 * sequence must finish within the long press timeout.
 */
package com.amazon.gallery.foundation.touch.gestures.tap;

import android.view.ViewConfiguration;

import com.amazon.gallery.foundation.touch.gestures.template.GraphNode;
import com.amazon.gallery.foundation.touch.gestures.template.SimpleGesture;

/**
 * Two fingers put down and lifted without moving, before a long press.
 */
public final class TwoFingerTapGesture extends SimpleGesture {

    public TwoFingerTapGesture() {
        GraphNode down = new GraphNode(false);
        GraphNode twoDown = new GraphNode(false);
        GraphNode oneUp = new GraphNode(false);
        GraphNode done = new GraphNode(true);
        zero.graph.put(TouchType.DOWN, down);
        down.graph.put(TouchType.POINTER_DOWN, twoDown);
        // The first of two fingers to lift is a POINTER_UP; only the last is an UP.
        twoDown.graph.put(TouchType.POINTER_UP, oneUp);
        oneUp.graph.put(TouchType.UP, done);
        done.moveToOnCommit = zero;
        // Any move during the sequence cancels the tap.
        for (GraphNode node : new GraphNode[] {down, twoDown, oneUp}) {
            node.graph.put(TouchType.MOVE, zero);
        }
        down.graph.put(TouchType.UP, zero);
        currentNode = zero;
    }

    @Override
    public GestureType getGestureType() {
        return GestureType.TWO_FINGER_TAP;
    }

    @Override
    public long getHoldTimeMills() {
        return 0;
    }

    @Override
    public long getGestureMaxTimeLimitMills() {
        return ViewConfiguration.getLongPressTimeout();
    }
}
