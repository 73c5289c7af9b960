/*
 * Base for gestures modelled as a graph of GraphNodes walked one touch type at a time. verify
 * records the event in gestureState and drops back to the zero node once the time limit has
 * passed. It then takes the next node from the plain graph keyed by touch type, or, when
 * checkConditionForEvent says so, from the conditional graph keyed by touch type and
 * getConditionForEvent. Leaving zero restarts the timer and gestureState; landing on a commit node
 * returns NOTIFY, and every other path returns SKIP.
 */
package com.amazon.gallery.foundation.touch.gestures.template;

import android.view.MotionEvent;

import com.amazon.gallery.foundation.touch.TouchStateMachine;
import com.amazon.gallery.foundation.utils.time.TimeUtils;

import java.util.Map;

public abstract class SimpleGesture implements Gesture {
    protected GestureState gestureState = new GestureState();
    protected int executeCount = 0;
    /**
     * Starts null and verify dereferences it, so a subclass must point it at a node before the
     * first event.
     */
    protected GraphNode currentNode = null;
    protected GraphNode zero = new GraphNode(false);
    protected long startTime = 0;
    private TimeUtils timeUtils = new TimeUtils();

    public void newMotionEvent(MotionEvent event) {
        gestureState.update(event);
    }

    /**
     * Gesture should keep track of all data used to obtain the result (that way decision making is independent of TouchStateMachine
     */
    @Override
    public final GestureState getGestureState() {
        return gestureState;
    }

    @Override
    public final void incrementExecuteCount() {
        executeCount++;
    }

    @Override
    public final int getExecuteCount() {
        return executeCount;
    }

    @Override
    public TouchStateMachine.VerificationState verify(TouchType touchType, MotionEvent motionEvent) {
        newMotionEvent(motionEvent);

        // A limit of 0 disables the timeout. Example: limit 300 ms, started at 1000, event at
        // 1400: 400 > 300, so the walk restarts from zero.
        if (getGestureMaxTimeLimitMills() != 0 && getGestureMaxTimeLimitMills() < timeUtils.currentTimeMillis() - startTime) {
            // reset node
            currentNode = zero;
        }

        GraphNode nextNode = null;
        if (checkConditionForEvent(touchType)) {
            GraphNode node = currentNode;
            boolean condition = getConditionForEvent();
            // No entry for this touch type means no transition, so nextNode stays null and SKIP is
            // returned.
            Map<Boolean, GraphNode> result = node.conditionalGraph.get(touchType);
            if (result != null) {
                nextNode = result.get(condition);
            }
        } else {
            nextNode = currentNode.graph.get(touchType);
        }

        if (nextNode != null) {
            if (currentNode == zero) {
                // Reset timeout as we are at the start of the graph
                startTime = timeUtils.currentTimeMillis();
                // The event is added again to the fresh state, so it starts with the event that
                // left zero and drops older ones.
                gestureState = new GestureState();
                // Insert the event where it falls
                newMotionEvent(motionEvent);
            }
            currentNode = nextNode;
            if (currentNode.commit) {
                // Without moveToOnCommit the walk stays on the commit node after notifying.
                if (currentNode.moveToOnCommit != null) {
                    currentNode = currentNode.moveToOnCommit;
                }
                return TouchStateMachine.VerificationState.NOTIFY;
            }
        }
        // With no transition, currentNode is unchanged, though the event was still recorded in
        // gestureState.
        return TouchStateMachine.VerificationState.SKIP;
    }

    @Override
    public void resetGestureOnNotify() {

    }

    /**
     * Gesture has conditional evaluation
     */
    public boolean checkConditionForEvent(TouchType touchType) {
        return false;
    }

    /**
     * Evaluate conditional for this gesture based on the given touch input
     */
    public boolean getConditionForEvent() {
        return false;
    }
}
