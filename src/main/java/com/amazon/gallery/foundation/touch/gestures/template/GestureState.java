/*
 * Rebuilds the pointer positions from each MotionEvent and classifies its action as a TouchType.
 * It keeps the previous positions and estimates the first pointer's velocity from successive
 * moves. A quick lift keeps the last estimate, which FlingGesture reads at UP.
 */
package com.amazon.gallery.foundation.touch.gestures.template;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * The touch points of a gesture: where each pointer started, was at the previous event and is now,
 * the last touch type and the velocity of the first pointer in pixels per second.
 */
public class GestureState {
    /**
     * A lift this long after the last move means the finger had stopped: no velocity.
     */
    private static final long STILL_MILLIS = 100;

    /**
     * Set from the first event passed to update, when no points were held yet.
     */
    private PointF[] startPoints;
    private PointF[] previousPoints;
    private PointF[] currentPoints;
    /**
     * One PointF updated in place, so a caller keeping it sees later updates.
     */
    private final PointF velocity = new PointF();
    private Gesture.TouchType lastTouchType;
    private long lastEventTime;

    public void update(MotionEvent event) {
        PointF[] points = new PointF[event.getPointerCount()];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(event.getX(i), event.getY(i));
        }
        Gesture.TouchType touchType = touchTypeOf(event);
        // Milliseconds since the previous event.
        long dt = event.getEventTime() - lastEventTime;
        // No points yet: this event is the start, and no velocity can be taken.
        if (currentPoints == null) {
            startPoints = points;
            currentPoints = points;
        } else if (touchType == Gesture.TouchType.MOVE && dt > 0) {
            // Pointer 0 moving from x = 100 to x = 130 in 20 ms gives 30 * 1000 / 20 = 1500 px/s.
            velocity.set((points[0].x - currentPoints[0].x) * 1000.0f / dt,
                    (points[0].y - currentPoints[0].y) * 1000.0f / dt);
        } else if (touchType == Gesture.TouchType.UP && dt > STILL_MILLIS) {
            velocity.set(0, 0);
        }
        // Previous points come from the prior event of any type, not only from moves.
        previousPoints = currentPoints;
        currentPoints = points;
        lastEventTime = event.getEventTime();
        lastTouchType = touchType;
    }

    private static Gesture.TouchType touchTypeOf(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return Gesture.TouchType.DOWN;
            case MotionEvent.ACTION_POINTER_DOWN:
                return Gesture.TouchType.POINTER_DOWN;
            case MotionEvent.ACTION_POINTER_UP:
                return Gesture.TouchType.POINTER_UP;
            case MotionEvent.ACTION_UP:
                return Gesture.TouchType.UP;
            // ACTION_MOVE and every other masked action fall here.
            default:
                return Gesture.TouchType.MOVE;
        }
    }

    public final PointF[] getStartPoints() {
        return startPoints;
    }

    public final PointF[] getPreviousPoints() {
        return previousPoints;
    }

    public final PointF[] getCurrentPoints() {
        return currentPoints;
    }

    public final PointF getVelocity() {
        return velocity;
    }

    public final Gesture.TouchType getLastTouchType() {
        return lastTouchType;
    }
}
