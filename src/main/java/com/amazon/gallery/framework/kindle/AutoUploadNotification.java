/*
 * Keeps a one-way opt-out in the default shared preferences: once the flag is cleared, nothing
 * here sets it back.
 */
package com.amazon.gallery.framework.kindle;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether the auto-save upload may tell the user of its progress in a notification.
 */
public final class AutoUploadNotification {
    private static final String SHOW_NOTIFICATION_KEY = "showAutoUploadNotification";

    private AutoUploadNotification() {
    }

    /**
     * From now on, auto-save uploads show no notification.
     */
    public static void shouldNotShowNotification(Context context) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHOW_NOTIFICATION_KEY, false).apply();
    }

    public static boolean shouldShowNotification(Context context) {
        // A key that was never written reads as true, so notifications show by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHOW_NOTIFICATION_KEY, true);
    }
}
