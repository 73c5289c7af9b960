package com.amazon.gallery.foundation.utils.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Utility class for time
 */
public final class TimeUtils {

    /**
     * Wall-clock time. It can jump when the device clock changes, so it is unsuitable for
     * measuring intervals.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    // define the calendar and format here
    private static final Calendar calendar = Calendar.getInstance();

    // Full english month names
    // Formatter is not thread safe
    static final SimpleDateFormat FULL_ENGLISH_MONTH = new SimpleDateFormat("MMMM", Locale.US);
}
