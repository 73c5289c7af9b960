package com.amazon.gallery.foundation.utils.messaging;

import android.app.Activity;

/**
 * Event carrying the current Activity and the name of the launched activity.
 */
public final class ActivityResultEvent {

    /**
     * Both fields are set once at construction. The constructor does not check either one for
     * null.
     */
    public final Activity currentActivity;
    public final String launchedActivity;

    public ActivityResultEvent(final Activity currentActivity,
            final String launchedActivity) {
        this.currentActivity = currentActivity;
        this.launchedActivity = launchedActivity;
    }

}
