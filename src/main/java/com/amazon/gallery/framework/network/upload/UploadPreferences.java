/*
 * Reads and seeds the auto-save settings in the default shared preferences. Auto-save counts as on
 * when either photo or video upload is enabled, and defaults are written only for keys that are
 * still unset.
 */
package com.amazon.gallery.framework.network.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The auto-save settings: whether new photos and videos are uploaded, and whether uploads may use
 * a mobile (WAN) network.
 */
public final class UploadPreferences {
    public static final String AUTO_UPLOAD_PHOTOS_KEY = "auto_upload_photos_key";
    public static final String AUTO_UPLOAD_VIDEOS_KEY = "auto_upload_videos_key";
    public static final String WAN_ALLOWED_KEY = "wan_allowed_key";

    public enum MetricsEvent {
        EnableAutoPhotoSave,
        DisableAutoPhotoSave,
        EnableAutoVideoSave,
        DisableAutoVideoSave
    }

    private final SharedPreferences preferences;

    public UploadPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAutoUploadEnabled() {
        // A missing key reads as false, so a device whose defaults were never written has
        // auto-save off.
        return preferences.getBoolean(AUTO_UPLOAD_PHOTOS_KEY, false) || preferences.getBoolean(AUTO_UPLOAD_VIDEOS_KEY, false);
    }

    /**
     * Writes the settings' defaults where they are unset: no auto-save, uploads on Wi-Fi only.
     */
    public static void initializeDefaultPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : new String[] {AUTO_UPLOAD_PHOTOS_KEY, AUTO_UPLOAD_VIDEOS_KEY, WAN_ALLOWED_KEY}) {
            // Existing values are left alone, so calling this on every start never overwrites the
            // user's choices.
            if (!preferences.contains(key)) {
                editor.putBoolean(key, false);
            }
        }
        // apply writes to disk asynchronously, while the in-memory preferences show the new values
        // at once.
        editor.apply();
    }
}
