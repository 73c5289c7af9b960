/*
 * Initialised with the view manager and the date list, it receives timeline model changes and view
 * state changes through the two interfaces it extends. It is shown or hidden along with the event
 * that caused the change, and setAlwaysOn keeps it on screen.
 */
package com.amazon.gallery.framework.gallery.timeline;

import android.widget.ListView;

import com.amazon.gallery.framework.data.model.TimelineModel;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewStateListener;

/**
 * The list of the timeline's months and years beside the grid, which jumps the grid to a date. It
 * follows the timeline of the shown collection and the view's changes.
 */
public interface TimelineNavigator extends TimelineModel.ChangeListener, ViewStateListener {
    /**
     * What opened or closed the navigator.
     */
    enum TimelineEvent {
        SWIPE_OPEN,
        SWIPE_CLOSE,
        TAP_OPEN,
        TAP_CLOSE,
        SYSTEM_CLOSE
    }

    /**
     * @param listView the list that shows the timeline's dates
     */
    void init(ViewManager viewManager, ListView listView);

    /**
     * @param alwaysOn true to keep the navigator shown, as when accessibility services are on
     */
    void setAlwaysOn(boolean alwaysOn);

    boolean isVisible();

    void showTimelineNavigator(TimelineEvent event);

    void hideTimelineNavigator(TimelineEvent event);
}
