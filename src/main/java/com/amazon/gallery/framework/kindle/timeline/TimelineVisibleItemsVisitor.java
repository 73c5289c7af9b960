/*
 * Scans the visible layout items in order to find a date for the top of the view, returning true
 * from visit to stop the scan. If more than numColumns items pass with no divider, the scan stops
 * with the date of the last media item in the first row. Once a divider is seen, it stops at the
 * next media item and keeps that item's date. Call reset before reusing the visitor.
 */
package com.amazon.gallery.framework.kindle.timeline;

import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.gallery.DividerDrawable;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;

public final class TimelineVisibleItemsVisitor implements Layout.VisibleLayoutItemVisitor {

    private final int numColumns;
    MediaItemSortType sortType = null;

    private int column = 0;
    private boolean dividerFound = false;

    long date = -1L;

    public TimelineVisibleItemsVisitor(int columns) {
        this.numColumns = columns;
        reset();
    }

    @Override
    public final boolean visit(LayoutItem item, int baseIndex) {
        column++;
        boolean done = false;

        // if we're already done
        if (column > numColumns && !dividerFound) {
            done = true;
        }
        else if (item instanceof DividerDrawable) {
            dividerFound = true;
        }
        else if (item instanceof MediaItemDrawable) {
            // With no sort type, the creation time in milliseconds is used.
            if (sortType == null) {
                date = ((MediaItemDrawable)item).getMediaItem().getDateCreatedMs();
            }
            else {
                date = sortType.getSortingDate(((MediaItemDrawable)item).getMediaItem());
            }

            if (dividerFound) {
                done = true;
            }
        }

        return done;
    }

    public final void reset() {
        column = 0;
        dividerFound = false;
        date = -1L;
    }
}
