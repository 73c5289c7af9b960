/*
 * Feeds synthetic MotionEvents to a TouchStateMachine and records the gestures its listener
 * reports as strings: pinches with their execute count, flings with their vertical velocity, other
 * types by name, while finger down and finger up are left out. touch() builds one event with a
 * pointer for each x value, all at the same y, so two-finger events are horizontal pairs; idle()
 * advances the main looper to run delayed messages. Event times and looper idling separate a tap,
 * a double tap and a long tap. A drag that lifts quickly must also fling, and each new pinch must
 * count its steps from 1 again.
 */
package com.amazon.gallery.foundation.touch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.amazon.gallery.foundation.touch.gestures.listener.GestureListener;
import com.amazon.gallery.foundation.touch.gestures.template.Gesture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchStateMachineTest {
    private final TouchStateMachine machine = new TouchStateMachine();
    private final List<String> gestures = new ArrayList<String>();

    {
        // Registered in an instance initializer, so each test's machine has the listener before
        // any event arrives.
        machine.registerGestureListener(new GestureListener() {
            @Override
            public void onGestureHandler(Gesture gesture) {
                Gesture.GestureType type = gesture.getGestureType();
                if (type == Gesture.GestureType.PINCH) {
                    // A pinch is logged with its execute count, such as "PINCH1".
                    gestures.add(type + "" + gesture.getExecuteCount());
                } else if (type == Gesture.GestureType.FLING) {
                    // The vertical velocity is cut to an int, giving strings such as
                    // "FLING-10000".
                    gestures.add(type + "" + (int) gesture.getGestureState().getVelocity().y);
                } else if (type != Gesture.GestureType.FINGER_DOWN && type != Gesture.GestureType.FINGER_UP) {
                    gestures.add(type.toString());
                }
            }
        });
    }

    /** Sends an event with pointers at (x0, y) and, when x1 is given, (x1, y). */
    private void touch(int action, long time, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the index, so the first finger is id 0 and the second id 1.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // The down time is always 0 and both precisions 1; only the event time changes between
        // calls, along with action and coordinates.
        machine.onTouchEvent(MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tellsTapsDoubleTapsAndLongTapsApart() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(MotionEvent.ACTION_UP, 50, 100, 100);
        // A single tap is held back while a second tap could still follow, so nothing is reported
        // 50 ms after the lift.
        idle(50);
        assertEquals(new ArrayList<String>(), gestures);
        idle(1000);
        // The second tap comes 50 ms after the first one's lift, close enough for the pair to
        // count as a double tap.
        touch(MotionEvent.ACTION_DOWN, 2000, 100, 100);
        touch(MotionEvent.ACTION_UP, 2050, 100, 100);
        touch(MotionEvent.ACTION_DOWN, 2100, 100, 100);
        touch(MotionEvent.ACTION_UP, 2150, 100, 100);
        idle(1000);
        // The finger stays down across a second of looper time and the sleep below before lifting.
        touch(MotionEvent.ACTION_DOWN, 4000, 100, 100);
        idle(1000);
        // A tap must end within the long press timeout, measured on the wall clock.
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 100);
        touch(MotionEvent.ACTION_UP, 5000, 100, 100);
        idle(1000);
        // One gesture each, in order: the lone tap, the pair and the held press.
        assertEquals(List.of("TAP", "DOUBLE_TAP", "LONG_TAP"), gestures);
    }

    @Test
    public void dragsFlingOnAQuickLiftAndPinchesCountFromOne() {
        touch(MotionEvent.ACTION_DOWN, 0, 500, 100);
        // Each move goes 100 px up in 10 ms: 10 px/ms, or 10000 px/s, negative because y falls.
        touch(MotionEvent.ACTION_MOVE, 10, 400, 100);
        touch(MotionEvent.ACTION_MOVE, 20, 300, 100);
        // Lifting 5 ms after the last move counts as a quick lift and gives the fling.
        touch(MotionEvent.ACTION_UP, 25, 300, 100);
        // One drag per move, then the fling, then a last drag on the lift.
        assertEquals(List.of("DRAG", "DRAG", "FLING-10000", "DRAG"), gestures);

        gestures.clear();
        for (int pinch = 0; pinch < 2; pinch++) {
            touch(MotionEvent.ACTION_DOWN, 100, 400, 400);
            // The pointer index 1 sits in the action's high bits: the second finger lands at x =
            // 600.
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 400, 400, 600);
            // The fingers spread from 200 px apart to 300, then 400 over the two moves.
            touch(MotionEvent.ACTION_MOVE, 120, 400, 350, 650);
            touch(MotionEvent.ACTION_MOVE, 130, 400, 300, 700);
            touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 400, 300, 700);
            touch(MotionEvent.ACTION_UP, 150, 400, 300);
        }
        // Two moves per pinch give counts 1 and 2, and the count starts again at 1 for the second
        // pinch.
        assertEquals(List.of("PINCH1", "PINCH2", "PINCH1", "PINCH2"), gestures);
    }
}
