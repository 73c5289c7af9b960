/*
 * Tells whether an app is installed by asking the package manager for that package's info.
 */
package com.amazon.gallery.foundation.utils.packagemanager;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the apps installed on the device.
 */
public final class PackageHelper {

    private PackageHelper() {
    }

    public static boolean isPackageExists(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra detail, because only the lookup's success matters. A
            // missing package surfaces as NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
