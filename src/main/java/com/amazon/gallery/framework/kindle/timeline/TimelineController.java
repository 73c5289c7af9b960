/*
 * Turns gesture callbacks into show and hide requests on the timeline navigator. onDrag adds up
 * the drag distance on each axis against the client rect captured in setLayout. A mostly
 * horizontal drag past 15% of the width opens or closes the navigator once per drag, and
 * onDragFinished re-arms it. onTouchUp clears the running distances. Fast horizontal flings and
 * taps on a divider toggle the navigator too, so the navigator and layout must be set before
 * gestures arrive.
 */
package com.amazon.gallery.framework.kindle.timeline;

import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.controller.NoOpController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.DividerDrawable;
import com.amazon.gallery.framework.gallery.TimelineDrawableList;
import com.amazon.gallery.framework.gallery.timeline.TimelineNavigator;
import com.amazon.gallery.framework.gallery.view.ViewManager;

public final class TimelineController extends NoOpController {
    /**
     * Running drag totals, kept since the last touch-up or direction reversal, with the same sign
     * as the distances passed to onDrag.
     */
    private float dragXDistance = 0;
    private float dragYDistance = 0;
    public TimelineDrawableList drawableList;
    /**
     * Filled only in setLayout, so the drag thresholds use the client size from that moment.
     */
    private RectF clientArea = new RectF();
    protected TimelineNavigator timelineNavigator;
    /**
     * These flags make each drag trigger at most one show or one hide call, and onDragFinished
     * clears them.
     */
    private boolean leftSwipeStarted = false;
    private boolean rightSwipeStarted = false;
    private Layout layout;
    protected ViewManager viewManager;

    public final void setTimelineNavigator(TimelineNavigator timelineNavigator) {
        this.timelineNavigator = timelineNavigator;
    }

    @Override
    public final void setLayout(Layout layout) {
        this.layout = layout;

        this.layout.getClientRect(this.clientArea);
    }

    public final void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    @Override
    public final boolean onDrag(float distanceX, float distanceY) {
        // A zero width means the rect was never filled, for example before setLayout, so the drag
        // is ignored.
        if (clientArea.width() <= 0) {
            return false;
        }

        boolean eventHandled = false;
        // On a change of direction the total restarts, so a back-and-forth drag has to cross the
        // threshold again.
        if ((distanceX < 0 && dragXDistance > 0) || (distanceX > 0 && dragXDistance < 0)) {
            dragXDistance = 0;
        }

        if ((distanceY < 0 && dragYDistance > 0) || (distanceY > 0 && dragYDistance < 0)) {
            dragYDistance = 0;
        }

        dragYDistance += distanceY;
        dragXDistance += distanceX;

        // With an 800x1000 rect, the vertical total must stay under 100, and the X total must pass
        // -120 to open or 120 to close.
        if (Math.abs(dragYDistance) < clientArea.height() * .1f) {
            if (-1 * dragXDistance > clientArea.width() * .15f) {
                if (!leftSwipeStarted) {
                    timelineNavigator.showTimelineNavigator(TimelineNavigator.TimelineEvent.SWIPE_OPEN);
                }
                leftSwipeStarted = true;
                eventHandled = true;
            } else if (dragXDistance > clientArea.width() * .15f) {
                if (!rightSwipeStarted) {
                    timelineNavigator.hideTimelineNavigator(TimelineNavigator.TimelineEvent.SWIPE_CLOSE);
                }
                rightSwipeStarted = true;
                eventHandled = true;
            }
        }
        else
        {
            // A drag with too much vertical movement clears the selected divider, if a view
            // manager was set.
            if (viewManager != null) {
                viewManager.clearSelectedDivider();
            }
        }

        return eventHandled;
    }

    @Override
    public final boolean onDragFinished() {
        this.leftSwipeStarted = false;
        this.rightSwipeStarted = false;
        return false;
    }

    @Override
    public final synchronized boolean onFling(float velocityX, float velocityY) {
        boolean eventHandled = false;

        // The horizontal speed must be more than three times the vertical speed, so vx=-900 and
        // vy=200 gives 300 > 200, which opens the navigator.
        if ((Math.abs(velocityX) / 3.0f) > Math.abs(velocityY)) {
            if (velocityX < 0) {
                timelineNavigator.showTimelineNavigator(TimelineNavigator.TimelineEvent.SWIPE_OPEN);
            } else {
                timelineNavigator.hideTimelineNavigator(TimelineNavigator.TimelineEvent.SWIPE_CLOSE);
            }
            eventHandled = true;
        }
        return eventHandled;
    }
    @Override
    public final boolean onTouchUp(float x, float y){
        this.dragXDistance = 0.0f;
        this.dragYDistance = 0.0f;
        return false;
    }
    @Override
    public final boolean onTap(float tapX, float tapY){
        boolean eventHandled = false;
        // Requires setLayout to have been called first, since layout is dereferenced without a
        // check.
        HitTestResult result = layout.hitTest(tapX, tapY);
        if (drawableList != null && result != null && result.layoutItem instanceof DividerDrawable) {
            if (timelineNavigator.isVisible()) {
                timelineNavigator.hideTimelineNavigator(TimelineNavigator.TimelineEvent.TAP_CLOSE);
                // Clears the divider selection when a tap closes the navigator.
                drawableList.setSelectedDivider(-1);
            } else {
                timelineNavigator.showTimelineNavigator(TimelineNavigator.TimelineEvent.TAP_OPEN);
            }
            eventHandled = true;
        }
        return eventHandled;
    }
}
