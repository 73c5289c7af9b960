/*
 * Builds a graph that follows one finger through DOWN and MOVEs. At UP it takes a conditional
 * edge: on to the commit node if the first pointer's velocity from GestureState reaches the fling
 * minimum, otherwise back to zero. A second finger at any point before the lift returns to zero.
 */
package com.amazon.gallery.foundation.touch.gestures.motion;

import android.graphics.PointF;
import android.view.ViewConfiguration;

import com.amazon.gallery.foundation.touch.gestures.template.GraphNode;
import com.amazon.gallery.foundation.touch.gestures.template.SimpleGesture;

import java.util.HashMap;
import java.util.Map;

/**
 * A finger moved and lifted while still moving at least the minimum fling velocity. A second
 * finger cancels it.
 */
@SuppressWarnings("deprecation")
public final class FlingGesture extends SimpleGesture {
    /**
     * Kept as a field because checkConditionForEvent compares currentNode with it.
     */
    private final GraphNode moving = new GraphNode(false);

    public FlingGesture() {
        GraphNode down = new GraphNode(false);
        GraphNode flung = new GraphNode(true);
        zero.graph.put(TouchType.DOWN, down);
        down.graph.put(TouchType.MOVE, moving);
        down.graph.put(TouchType.UP, zero);
        down.graph.put(TouchType.POINTER_DOWN, zero);
        // Repeated moves stay here while GestureState keeps updating the velocity read at the
        // lift.
        moving.graph.put(TouchType.MOVE, moving);
        moving.graph.put(TouchType.POINTER_DOWN, zero);
        // Keyed by the result of getConditionForEvent: TRUE leads to the commit node, FALSE
        // resets.
        Map<Boolean, GraphNode> onLift = new HashMap<Boolean, GraphNode>();
        onLift.put(Boolean.TRUE, flung);
        onLift.put(Boolean.FALSE, zero);
        moving.conditionalGraph.put(TouchType.UP, onLift);
        flung.moveToOnCommit = zero;
        currentNode = zero;
    }

    @Override
    public boolean checkConditionForEvent(TouchType touchType) {
        // Only an UP taken from moving uses the condition; that is the graph's only conditional
        // edge.
        return touchType == TouchType.UP && currentNode == moving;
    }

    @Override
    public boolean getConditionForEvent() {
        PointF velocity = gestureState.getVelocity();
        // Velocity (300, 400) px/s has speed 500 and flings if 500 is at least the minimum. The
        // static, deprecated form of the minimum is why the class suppresses deprecation warnings.
        return Math.hypot(velocity.x, velocity.y) >= ViewConfiguration.getMinimumFlingVelocity();
    }

    @Override
    public GestureType getGestureType() {
        return GestureType.FLING;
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
