/*
 * Maps the system screen saver idle timeout onto a fixed set of start times, each carrying its
 * minutes, an enabled flag and a metrics event. readPreference reads the timeout in milliseconds
 * from system settings, converts it to whole minutes and matches it against the constants. It
 * returns NEVER when the secure setting says the screen saver is off. Titles come from string
 * resources, and NEVER uses its own text instead of the minutes template.
 */
package com.amazon.gallery.framework.screensaver.preference;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.screensaver.metrics.ScreensaverPreferenceTracker;
import com.amazon.photos.R;

/**
 * Enum for each of the possible screen saver start times
 * Contains the screen saver timeout and metrics event for each enum entry
 */
public enum StartTime {

    /**
     * The second argument is the enabled flag: 1 for each timed entry and 0 for NEVER.
     */
    _5_MINS(5, 1, ScreensaverPreferenceTracker.MetricsEvent.SetScreenSaverIdleTime5min),
    _10_MINS(10,1, ScreensaverPreferenceTracker.MetricsEvent.SetScreenSaverIdleTime10min),
    _15_MINS(15,1, ScreensaverPreferenceTracker.MetricsEvent.SetScreenSaverIdleTime15min),
    NEVER(ScreensaverPreferenceTracker.MetricsEvent.SetScreenSaverIdleTimeNever) {
        @Override
        public String getTitle(final Context context) {
            return context.getString(R.string.adrive_gallery_firetv_preference_time_never_title);
        }
    };

    private static final String TAG = StartTime.class.getName();

    StartTime(final ScreensaverPreferenceTracker.MetricsEvent metricsEvent) {
        // largest minute count whose millisecond value still fits in an int
        this(35791, 0, metricsEvent);
    }

    StartTime(final int minutesToWait, final int isScreenSaverEnabled, final ScreensaverPreferenceTracker.MetricsEvent metricsEvent) {
        this.minutesToWait = minutesToWait;
        this.isScreenSaverEnabled = isScreenSaverEnabled;
        this.metricsEvent = metricsEvent;
    }

    private final int minutesToWait;
    private final int isScreenSaverEnabled;
    private final ScreensaverPreferenceTracker.MetricsEvent metricsEvent;

    public String getTitle(final Context context) {
        // Formats the minute count into the template, for example 10 for _10_MINS.
        return context.getString(R.string.adrive_gallery_firetv_preference_title_template, minutesToWait);
    }

    public final long getMillisecondsToWait() {
        // The product is computed as an int and widened on return. 5 minutes gives 300 000 ms, and
        // NEVER's 35 791 gives 2 147 460 000, just under the int limit.
        return minutesToWait * 60000;
    }

    /**
     * Reads the screen saver start time from the system settings
     * @return the matching start time, NEVER if the screen saver is disabled
     */
    public static StartTime readPreference(final Context context) {
        StartTime startTime;

        int screenSaverTimeout = StartTime.getScreenSaverTimeout(context);

        int isScreenSaverEnabled;
        // Without the permission the screen saver is treated as enabled, so only the timeout
        // decides the result.
        if(context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            isScreenSaverEnabled = Settings.Secure.getInt(context.getContentResolver(), "screensaver_enabled", 1);
        } else {
            GLogger.i(TAG, "Not allowed to read from secured settings");
            isScreenSaverEnabled = 1;
        }

        if (1 == isScreenSaverEnabled) {
            // NEVER also takes part in this match through its 35 791 minutes. A timeout with no
            // match, such as 20 minutes, falls back to _5_MINS.
            for (StartTime value : StartTime.values()) {
                if (value.minutesToWait == screenSaverTimeout) {
                    return value;
                }
            }
            startTime = StartTime._5_MINS;
        } else {
            startTime = StartTime.NEVER;
        }

        return startTime;
    }

    private static int getScreenSaverTimeout(Context context){

        int time;
        try {
            // Integer division truncates, so 90 000 ms becomes 1 minute, which matches no
            // constant. A missing setting counts as 5 minutes.
            time = Settings.System.getInt(context.getContentResolver(), "screensaver_timeout") / 60000;
        }catch (Settings.SettingNotFoundException e){
            GLogger.i(TAG,"The screensaver_timeout does not exist yet");
            time = StartTime._5_MINS.minutesToWait;
        }

        return time;
    }
}
