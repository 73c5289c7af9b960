/*
 * Asks the package manager for the any-camera feature, so a front, back or external camera each
 * counts.
 */
package com.amazon.gallery.framework.kindle;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the device has a camera.
 */
public final class CameraUtils {
    private CameraUtils() {
    }

    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
