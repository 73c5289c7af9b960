/*
 * Immutable value for one run of a timeline: a year, a month and an item count.
 */
package com.amazon.gallery.framework.data.model;

import com.amazon.gallery.framework.model.TimelineEntry;

/**
 * A month of a timeline and how many items it holds; year 0 and month 0 gather the undated items.
 */
public final class TimelineEntryImpl implements TimelineEntry {

    private final int year;
    /**
     * TimelineModel sets this from Calendar.MONTH, which starts at 0 for January. A dated entry is
     * told apart from the no-date one by its nonzero year.
     */
    private final int month;
    private final int count;

    public TimelineEntryImpl(int year, int month, int count) {
        this.year = year;
        this.month = month;
        this.count = count;
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonth() {
        return month;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isNoDate() {
        return year == 0 && month == 0;
    }
}
