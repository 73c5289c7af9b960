/*
 * Plain data row for the timeline list: the navigator's builder fills the date fields and the
 * collection index, and its select method sets the two highlight flags that the row view reads.
 */
package com.amazon.gallery.framework.kindle.timeline;

import com.amazon.gallery.framework.kindle.timeline.model.ContainerItem;

/**
 * One row of the timeline navigator: a date, its label and look, and the index in the collection
 * of the first item taken then.
 */
public class TimelineMarker implements ContainerItem {
    public final String label;
    public final int year;
    public final int month;
    public final int dayOfMonth;
    public final int dayOfWeek;
    public final int hourOfDay;
    public boolean noDate = false;
    /**
     * Grid position where this row's items begin, the sum of the counts of all earlier timeline
     * entries; tapping the row jumps there.
     */
    public int collectionIndex;
    public int fontSize = 5;
    public int fontStyle = -1;
    public int selectedFontSize = 5;
    public int selectedFontStyle = -1;
    public boolean isLabelHighlighted = false;
    public boolean isContainerHighlighted = false;

    public TimelineMarker(String label, int year, int month, int dayOfMonth, int dayOfWeek, int hourOfDay) {
        this.label = label;
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.dayOfWeek = dayOfWeek;
        this.hourOfDay = hourOfDay;
    }
}
