/*
 * Shifts epoch milliseconds by the default time zone's offset and formats them with a fixed UTC
 * SimpleDateFormat, so the printed fields are the shifted instant's UTC fields.
 */
package com.amazon.gallery.foundation.utils.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between UTC times and wall-clock times. A wall-clock time is kept as the epoch
 * milliseconds that UTC would show the same date and hour at.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The device's wall-clock time at a UTC time.
     */
    public static long applyCurrentTimeZone(long utcMs) {
        // For example, in a zone at UTC+2, 00:00 UTC becomes a value that formats as 02:00.
        return utcMs + TimeZone.getDefault().getOffset(utcMs);
    }

    /**
     * The UTC date and time of a wall-clock time, as "yyyy:MM:dd HH:mm:ss".
     */
    public static String getDateFormat(long wallClockMs) {
        return format(wallClockMs - TimeZone.getDefault().getOffset(wallClockMs));
    }

    /**
     * The date and time a wall-clock time shows, as "yyyy:MM:dd HH:mm:ss".
     */
    public static String getDateFormatWithoutTimeZone(long wallClockMs) {
        return format(wallClockMs);
    }

    private static String format(long ms) {
        // Built on every call because SimpleDateFormat isn't thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }
}
