/*
 * Builds the recognition graph of a one-finger drag. DOWN leads to a waiting node. A MOVE reaches
 * a commit node, and every later move commits again. An UP after dragging commits once more and
 * returns to the start.
 */
package com.amazon.gallery.foundation.touch.gestures.motion;

import com.amazon.gallery.foundation.touch.gestures.template.GraphNode;
import com.amazon.gallery.foundation.touch.gestures.template.SimpleGesture;

/**
 * A finger moved across the screen: satisfied at every move, and once more at the lift that ends
 * it. A second finger put down before the first move makes it a pinch instead; once dragging,
 * other fingers do not end the drag.
 */
public final class DragGesture extends SimpleGesture {

    public DragGesture() {
        GraphNode down = new GraphNode(false);
        GraphNode dragging = new GraphNode(false);
        GraphNode moved = new GraphNode(true);
        GraphNode lifted = new GraphNode(true);
        zero.graph.put(TouchType.DOWN, down);
        down.graph.put(TouchType.MOVE, moved);
        // A second finger or a lift before any move drops back to zero. The two-finger case is
        // left to PinchGesture.
        down.graph.put(TouchType.POINTER_DOWN, zero);
        down.graph.put(TouchType.UP, zero);
        // After a move is notified, matching goes on from dragging, so every further move notifies
        // again.
        moved.moveToOnCommit = dragging;
        dragging.graph.put(TouchType.MOVE, moved);
        dragging.graph.put(TouchType.UP, lifted);
        // After the lift is notified, the graph starts over at the next DOWN.
        lifted.moveToOnCommit = zero;
        currentNode = zero;
    }

    @Override
    public GestureType getGestureType() {
        return GestureType.DRAG;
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
