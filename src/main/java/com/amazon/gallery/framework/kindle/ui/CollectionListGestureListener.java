/*
 * Highlights the grid cell under the finger after a short delay. It removes the highlight when the
 * finger moves to another cell or when the gesture turns into something other than a press or tap.
 * Each gesture maps its first touch point to a child view, and the pending highlight runs on a
 * Handler. cancelHighlight both drops that pending highlight and tells the ClickHandler to restore
 * the view.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;

import com.amazon.gallery.foundation.touch.gestures.listener.GestureListener;
import com.amazon.gallery.foundation.touch.gestures.template.Gesture;
import com.amazon.gallery.foundation.touch.gestures.template.GestureState;

/**
 * A GestureListener created for the collection GridView to highlight its views on touch
 */
public final class CollectionListGestureListener implements GestureListener {

    public static interface ClickHandler {
        public void untouchViewUIUpdate(View view);
        public void touchViewUIUpdate(View view);
    }

    View highlightedItem;

    GridView gridView;

    ClickHandler clickHandler;
    private Handler delayedHighlightHandler = new Handler();
    private Runnable delayedHighlighting = new Runnable() {
        @Override
        public void run() {
            if (highlightedItem != null) {
                clickHandler.touchViewUIUpdate(highlightedItem);
            }
        }
    };
    /**
     * Delay in milliseconds between finger down and the visible highlight.
     */
    private long highlightDelayMills = 225;

    public CollectionListGestureListener(GridView grid, ClickHandler clickHandler) {
        this.gridView = grid;
        this.clickHandler = clickHandler;
    }

    @Override
    public final void onGestureHandler(Gesture gesture) {

        if (gesture == null)
            return;
        GestureState state = gesture.getGestureState();
        if (state == null)
            return;

        Gesture.GestureType gestureType = gesture.getGestureType();
        PointF[] currentPoints = state.getCurrentPoints();


        int pos = gridView.getFirstVisiblePosition();
        // pointToPosition gives an adapter position, which is shifted by the first visible
        // position to get a child index; a point over no cell yields a negative index, and
        // getChildAt then returns null.
        int childId = gridView.pointToPosition((int)currentPoints[0].x, (int)currentPoints[0].y);
        int offset = childId - pos;
        View item = gridView.getChildAt(offset);


        // Moving onto another cell, or off every cell, drops the old highlight and tracks the new
        // view, which may be null.
        if (highlightedItem != null && highlightedItem != item) {
            cancelHighlight();
            highlightedItem = item;
        }

        if (item != null) {
            switch (gestureType) {
            case FINGER_DOWN:
                if (highlightedItem == null) {
                    highlightedItem = item;
                }
                delayedHighlightHandler.postDelayed(delayedHighlighting, highlightDelayMills);
                break;

            // taps leave the highlight as it is
            case LONG_TAP:
                break;

            case TAP:
                break;

            default:
                cancelHighlight();
                break;
            }
        }
    }

    private void cancelHighlight() {
        if (highlightedItem != null) {
            // Removes every pending callback on this handler, not just the highlight runnable.
            delayedHighlightHandler.removeCallbacksAndMessages(null);
            clickHandler.untouchViewUIUpdate(highlightedItem);
        }
    }
}
