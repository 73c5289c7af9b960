/*
 * Strategy for opening a camera app; each subclass decides how.
 */
package com.amazon.gallery.framework.kindle;

import android.app.Activity;

/**
 * Opens the device's camera app from a screen.
 */
public abstract class LaunchCamera {
    public abstract void launchCamera(Activity activity);
}
