/*
 * Read-only accessors only; nothing here sets a bucket's year, month or count.
 */
package com.amazon.gallery.framework.model;

/**
 * One month of a timeline: how many items were taken in it.
 */
public interface TimelineEntry {
    int getYear();

    int getMonth();

    int getCount();

    /**
     * True for the entry that gathers the items with no date.
     */
    boolean isNoDate();
}
