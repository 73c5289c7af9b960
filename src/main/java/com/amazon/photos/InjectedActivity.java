/*
 * On every create, initializes the process-wide scope with the application context, then wraps the
 * activity itself in a fresh per-activity ContextScope.
 */
package com.amazon.photos;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity whose objects come from the scopes: the process-wide {@link GlobalScope}, which the
 * first activity to start initializes with the application context, and its own
 * {@link #activityScope}.
 */
public class InjectedActivity extends Activity {

    /** The scope of objects that live as long as this activity. */
    protected ContextScope activityScope;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before activityScope is set, so a subclass that calls
        // super.onCreate first finds both scopes ready.
        GlobalScope.initialize(getApplicationContext());
        activityScope = new ContextScope(this);
    }
}
