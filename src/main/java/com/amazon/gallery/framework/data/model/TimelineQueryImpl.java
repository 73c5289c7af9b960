/*
 * Serves as the cache key in TimelineModel, so equality covers the selection, its arguments, the
 * order and the effective sort type.
 */
package com.amazon.gallery.framework.data.model;

import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.model.TimelineQuery;

import java.util.Arrays;

/**
 * The media_item selection and order that found a collection, and the sort type whose date its
 * timeline groups by. Two queries over the same rows in the same order are equal.
 */
public final class TimelineQueryImpl implements TimelineQuery {

    final String selection;
    final String[] selectionArgs;
    final String orderBy;
    /**
     * Volatile and settable after construction. Because equals reads it, changing it on a query
     * already used as a cache key changes which queries equal it.
     */
    private volatile MediaItemSortType mediaItemSortType;

    public TimelineQueryImpl(String selection, String[] selectionArgs, String orderBy) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.orderBy = orderBy;
    }

    /**
     * The sort type set on the query, else newest taken first.
     */
    public MediaItemSortType getMediaItemSortType() {
        return mediaItemSortType != null ? mediaItemSortType : MediaItemSortType.DATE_TAKEN_DESC;
    }

    public void setMediaItemSortType(MediaItemSortType mediaItemSortType) {
        this.mediaItemSortType = mediaItemSortType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimelineQueryImpl)) {
            return false;
        }
        TimelineQueryImpl other = (TimelineQueryImpl) o;
        // Compares effective sort types, so an unset sort type equals an explicit DATE_TAKEN_DESC.
        // The selection and orderBy must be non-null, or this throws.
        return selection.equals(other.selection) && Arrays.equals(selectionArgs, other.selectionArgs)
                && orderBy.equals(other.orderBy) && getMediaItemSortType() == other.getMediaItemSortType();
    }

    @Override
    public int hashCode() {
        // Leaves out the sort type, so queries that differ only in it share a hash but stay
        // unequal. That still keeps hashCode consistent with equals.
        return (selection.hashCode() * 31 + Arrays.hashCode(selectionArgs)) * 31 + orderBy.hashCode();
    }
}
