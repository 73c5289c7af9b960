/*
 * Turns raw MotionEvents into coarse touch types (down, pointer down, move, pointer up, up) and
 * feeds each one to a fixed set of gesture objects, each of which decides whether it has been
 * recognized. onTouchEvent classifies the event, filterPossibleTouchEvents walks the gestures
 * through verifyGesture, and a recognized gesture is passed to every registered listener either at
 * once or after its hold time via a Handler. commitMap holds the pending delayed notification for
 * each gesture so that a later event, or a cancel, can withdraw it.
 */
package com.amazon.gallery.foundation.touch;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;

import com.amazon.gallery.foundation.touch.gestures.listener.GestureListener;
import com.amazon.gallery.foundation.touch.gestures.motion.DragGesture;
import com.amazon.gallery.foundation.touch.gestures.motion.FlingGesture;
import com.amazon.gallery.foundation.touch.gestures.motion.PinchGesture;
import com.amazon.gallery.foundation.touch.gestures.oneshot.FingerDownGesture;
import com.amazon.gallery.foundation.touch.gestures.oneshot.FingerUpGesture;
import com.amazon.gallery.foundation.touch.gestures.tap.LongTapGesture;
import com.amazon.gallery.foundation.touch.gestures.tap.TapDoubleTapGesture;
import com.amazon.gallery.foundation.touch.gestures.tap.TwoFingerTapGesture;
import com.amazon.gallery.foundation.touch.gestures.template.Gesture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This touch handler holds the current state of the finger pressed and any gestures that are possible.
 * Gestures are processed one motion event at a time and moved along their state
 * One gesture is satisfied and ready to be executed the notify the listeners
 */
public class TouchStateMachine {

    private static final String TAG = TouchStateMachine.class.getName();

    /**
     * LinkedHashSet keeps the order in which onNewGesture adds gestures, so on each event they are
     * verified, and may notify, in that order, with tap first and finger up last.
     */
    private final Set<Gesture> possibleGestures = new LinkedHashSet<Gesture>();
    private final Set<GestureListener> gestureListeners = new HashSet<GestureListener>();

    private final Gesture.TouchType DOWN = Gesture.TouchType.DOWN;
    private final Gesture.TouchType POINTER_DOWN = Gesture.TouchType.POINTER_DOWN;
    private final Gesture.TouchType MOVE = Gesture.TouchType.MOVE;
    private final Gesture.TouchType POINTER_UP = Gesture.TouchType.POINTER_UP;
    private final Gesture.TouchType UP = Gesture.TouchType.UP;

    /**
     * Holds at most one pending delayed-notification Runnable per gesture; an entry being present
     * means that notification is still wanted, and the Runnable checks this before firing.
     */
    private Map<Gesture, Runnable> commitMap = new HashMap<Gesture, Runnable>();
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the
     * constructing thread, and delayed notifications run on that thread.
     */
    private Handler commit;

    private final PointF startPosition = new PointF();

    /**
     * Last non-null touch type; it is only used to shrink the move slop once a move has been
     * reported.
     */
    private Gesture.TouchType previousState = null;

    // Flag to enable double tap detection.
    private boolean enableDoubleTap = true;

    public TouchStateMachine() {
        // Runs while commit is still null; it never reaches commit.removeCallbacks because
        // commitMap is empty at this point.
        onNewGesture();
        commit = new Handler();
    }

    public final synchronized void registerGestureListener(GestureListener gestureListener) {
        gestureListeners.add(gestureListener);
    }

    /**
     * Enables/disables double tap detection without disabling single tap.
     */
    public final void setEnableDoubleTap(boolean enableDoubleTap) {
        // Only the tap gesture built by the next onNewGesture sees this, which happens on
        // ACTION_CANCEL; the current instance keeps its old setting.
        this.enableDoubleTap = enableDoubleTap;
    }

    /**
     * Cancels pending delayed notifications, resets possible gestures and reloads all the gestures
     */
    private synchronized void onNewGesture() {
        // Re-creating every gesture discards their graph positions and recorded state; pending
        // callbacks are removed from the Handler first so none fires for a discarded gesture.
        possibleGestures.clear();
        if (commitMap.size() > 0) {
            for (Runnable r : commitMap.values()) {
                commit.removeCallbacks(r);
            }
        }
        commitMap.clear();
        TapDoubleTapGesture tapDoubleTapGesture = new TapDoubleTapGesture();
        tapDoubleTapGesture.doubleTapEnabled = enableDoubleTap;
        possibleGestures.add(tapDoubleTapGesture);

        possibleGestures.add(new LongTapGesture());

        possibleGestures.add(new TwoFingerTapGesture());

        possibleGestures.add(new FlingGesture());

        possibleGestures.add(new DragGesture());

        possibleGestures.add(new PinchGesture());

        possibleGestures.add(new FingerDownGesture());

        possibleGestures.add(new FingerUpGesture());
    }

    private synchronized void filterPossibleTouchEvents(Gesture.TouchType touchType, MotionEvent event) {
        // Counts notifications made during one event pass; delayed notifications also increment it
        // between passes.
        notifyCount = 0;
        for (Gesture g : possibleGestures) {
            verifyGesture(g, touchType, event);
        }
    }

    int notifyCount = 0;

    private synchronized void verifyGesture(final Gesture gesture, final Gesture.TouchType touchType, MotionEvent event) {
        // Any event reaching a gesture cancels its pending delayed notification, so
        // NOTIFY_AFTER_DELAY only fires if no further event reaches that gesture within its hold
        // time.
        Runnable r = commitMap.remove(gesture);
        if (r != null) {
            commit.removeCallbacks(r);
        }

        switch (gesture.verify(touchType, event)) {
            case NOTIFY:
                notifyGestureListeners(gesture);
                break;
            case NOTIFY_AFTER_DELAY:
                Runnable notifyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The map entry decides: if verifyGesture or onNewGesture removed it, the
                        // notification was withdrawn and is dropped; otherwise it is removed here
                        // so it cannot fire twice.
                        synchronized (TouchStateMachine.this) {
                            if (!commitMap.containsKey(gesture)) {
                                return;
                            } else {
                                commitMap.remove(gesture);
                            }
                        }

                        // Called outside the block, but notifyGestureListeners takes the same lock
                        // itself.
                        notifyGestureListeners(gesture);
                    }
                };
                commitMap.put(gesture, notifyRunnable);

                // Example: with a hold time of 500 ms, listeners are called 500 ms later on the
                // Handler's thread unless another event reaches this gesture first.
                commit.postDelayed(notifyRunnable, gesture.getHoldTimeMills());
                break;
            case SKIP:
                break;
            default:
                break;
        }
    }

    private synchronized void notifyGestureListeners(Gesture gesture) {
        if (gesture != null) {
            // The count is raised before the listeners run, so they see it including this
            // notification; resetGestureOnNotify runs only after all listeners return.
            gesture.incrementExecuteCount();
        }
        notifyCount++;
        for (GestureListener listener : gestureListeners) {
            listener.onGestureHandler(gesture);
        }

        if (gesture != null) {
            gesture.resetGestureOnNotify();
        }
    }

    public final boolean onTouchEvent(MotionEvent motionEvent) {
        Gesture.TouchType touchType = null;
        int action = motionEvent.getAction();
        // Slop in pixels: a move counts only past 25 px on either axis from the reference point,
        // or past 2 px once the last reported type was MOVE. Example: reference (100,100), finger
        // at (110,130): y distance 30 > 25, so MOVE is reported and (110,130) becomes the
        // reference.
        float slop = 25;
        if (previousState != null) {
            if (previousState == MOVE) {
                slop = 2;
            }
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startPosition.x = motionEvent.getX(0);
                startPosition.y = motionEvent.getY(0);
                touchType = DOWN;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only y is reset here, from the first pointer, since getY() without an index
                // reads pointer 0.
                startPosition.y = motionEvent.getY();
                touchType = POINTER_DOWN;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchType = POINTER_UP;
                break;
            case MotionEvent.ACTION_MOVE:
                float xDistance = Math.abs(motionEvent.getX(0) - startPosition.x);
                float yDistance = Math.abs(motionEvent.getY(0) - startPosition.y);
                // Smaller moves leave touchType null, so no gesture sees them and previousState is
                // unchanged.
                if (xDistance > slop || yDistance > slop) {
                    touchType = MOVE;
                    startPosition.x = motionEvent.getX();
                    startPosition.y = motionEvent.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                touchType = UP;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel resets the gestures but leaves touchType null, so nothing is verified and
                // previousState keeps its last value.
                onNewGesture();
                break;
        }

        if (touchType != null) {
            filterPossibleTouchEvents(touchType, motionEvent);
        }
        if (touchType != null) {
            previousState = touchType;
        }
        // Every event is reported as consumed, whatever its type.
        return true;
    }

    public enum VerificationState {
        /**
         * Completely satisfied at this motion event
         */
        NOTIFY,

        /**
         * Partially satisfied at this motion event, delay to validate then notify
         */
        NOTIFY_AFTER_DELAY,

        /**
         * Not satisfied or possible to be satisfied at this motion event
         */
        SKIP
    }
}
