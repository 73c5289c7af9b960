/*
 * Applies one of three screen modes to an Activity, with a separate init step taking the Activity.
 */
package com.amazon.gallery.framework.kindle.amazon;

import android.app.Activity;

public interface ScreenModeManager {
    void setScreenMode(ScreenMode mode, Activity activity);
    void init(Activity activity);

    public enum ScreenMode {
        SUPER_FULL_SCREEN,
        FULL_SCREEN,
        NORMAL
    }
}
