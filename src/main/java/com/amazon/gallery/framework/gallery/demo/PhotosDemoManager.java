/*
 * Contract for querying and forcing demo mode, managing its change listener, and warning about
 * unavailable actions.
 */
package com.amazon.gallery.framework.gallery.demo;

import android.app.Activity;

public interface PhotosDemoManager {
    void deregisterOnDemoModeChangedListener();

    boolean isInDemoMode();

    void registerOnDemoModeChangedListener();

    void setForceDemoMode(boolean force);

    void showWarningForUnavailableAction(Activity activity);
}
