/*
 * Maps a month number to its string resource id, so MONTHS_FULL[calendar.get(Calendar.MONTH)]
 * gives the name to look up. The private constructor keeps the class from being instantiated.
 */
package com.amazon.gallery.framework.gallery.utils;

import com.amazon.photos.R;

/**
 * The names of the months, indexed as {@link java.util.Calendar#MONTH} counts them (0 is January).
 */
public final class TimelineMonthResources {
    /**
     * Holds twelve entries; an index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] MONTHS_FULL = {
            R.string.timeline_month_january,
            R.string.timeline_month_february,
            R.string.timeline_month_march,
            R.string.timeline_month_april,
            R.string.timeline_month_may,
            R.string.timeline_month_june,
            R.string.timeline_month_july,
            R.string.timeline_month_august,
            R.string.timeline_month_september,
            R.string.timeline_month_october,
            R.string.timeline_month_november,
            R.string.timeline_month_december
    };

    private TimelineMonthResources() {
    }
}
