/*
 * Each sort type pairs a database column with a SortOrder direction and builds a SortOrder on
 * request. The date helpers pick between the added date and the taken date by the same rule,
 * DATE_ADDED_DESC against all the rest.
 */
package com.amazon.gallery.framework.data.dao;

import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * The orders a user can pick for media items, with the date their timeline groups them by.
 */
public enum MediaItemSortType {
    DATE_TAKEN_DESC("date_created", SortOrder.Order.DESC),
    DATE_TAKEN_ASC("date_created", SortOrder.Order.ASC),
    DATE_ADDED_DESC("date_added", SortOrder.Order.DESC),
    /**
     * NAME_ASC sorts by name without regard to case, yet still files items under their taken date.
     */
    NAME_ASC("name", SortOrder.Order.NOCASE_ASC);

    private final String column;
    private final SortOrder.Order order;

    MediaItemSortType(String column, SortOrder.Order order) {
        this.column = column;
        this.order = order;
    }

    /**
     * Builds a new instance on each call, since SortOrder can be changed through setOrder.
     */
    public SortOrder getSortOrder() {
        return new SortOrder(column, order);
    }

    /**
     * The date the timeline files the item under: when it was added for DATE_ADDED_DESC, else
     * when it was taken.
     */
    public long getSortingDate(MediaItem mediaItem) {
        return this == DATE_ADDED_DESC ? mediaItem.getDateAddedMs() : mediaItem.getDateCreatedMs();
    }

    /**
     * True when items may lack the sorting date: every item has an added date, not every one a
     * taken date.
     */
    public boolean hasNoDate() {
        return this != DATE_ADDED_DESC;
    }

    /**
     * The column that holds the sorting date.
     */
    public String getDateColumn() {
        return this == DATE_ADDED_DESC ? "date_added" : "date_created";
    }
}
