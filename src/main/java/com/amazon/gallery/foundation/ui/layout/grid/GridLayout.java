/*
 * Places equal square thumbnails in rows across the client width when scrolling vertically, or in
 * columns down its height otherwise. init must run first: it derives thumbSize from the cross-axis
 * extent, padding and thumbnailsPerRow, and puts leftover pixels into padding or outerMargin.
 * layout then uses those values to step a cursor from cell to cell.
 */
package com.amazon.gallery.foundation.ui.layout.grid;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.PagedLayout;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;

public class GridLayout extends PagedLayout {
    private static final String TAG = GridLayout.class.getName();

    private int thumbnailsPerRow = 3;
    protected int thumbSize;

    /**
     * Inset of the first thumbnail from the client edge on the cross axis; init resets it to
     * padding.
     */
    int outerMargin = 4;

    private GridLayout(byte unused) {
        padding = 4;
    }

    public GridLayout() {
        this((byte) 0);
    }

    @Override
    protected final RectF layout(final int from, int to) {
        PointF attachPoint;

        if (scrollDirection == ScrollDirection.VERTICAL) {
            attachPoint = new PointF(clientRect.left + outerMargin,
                    clientRect.top + padding);
        } else {
            attachPoint = new PointF(clientRect.left + padding, clientRect.top
                    + outerMargin);
        }
        RectF rc = new RectF();

        for (int i = from; i < to; ++i) {
            LayoutItem item = layoutItems.getItem(i);
            if (item != null) {
                RectF frame = new RectF(attachPoint.x, attachPoint.y, attachPoint.x + thumbSize,
                        attachPoint.y + thumbSize);
                item.setRect(frame);
                rc.union(frame);

                if (scrollDirection == ScrollDirection.VERTICAL) {
                    attachPoint.x += thumbSize + padding;

                    // Wraps once the next thumbnail would pass the right edge: with width 321,
                    // margin 4, padding 5 and size 101, the third thumbnail ends at 317 and a
                    // fourth would end at 423, so it starts a new row.
                    if (attachPoint.x + thumbSize > clientRect.right) {
                        attachPoint.x = clientRect.left + outerMargin;
                        attachPoint.y += thumbSize + padding;
                    }
                } else {
                    attachPoint.y += thumbSize + padding;

                    if (attachPoint.y + thumbSize > clientRect.bottom) {
                        attachPoint.x += thumbSize + padding;
                        attachPoint.y = clientRect.top + outerMargin;
                    }
                }
            }
        }

        return rc;
    }

    @Override
    public final void init() {
        super.init();

        outerMargin = padding;

        float extent = scrollDirection == ScrollDirection.VERTICAL ? clientRect.width()
                : clientRect.height();

        float totalPadding = (float) (thumbnailsPerRow + 1) * padding;
        thumbSize = (int) Math.floor((extent - totalPadding) / thumbnailsPerRow);
        // With extent 321, padding 4 and three per row: totalPadding is 16, thumbSize is floor(305
        // / 3) = 101, and extraSpace is 321 - 303 - 16 = 2.
        float extraSpace = extent - thumbnailsPerRow * thumbSize - totalPadding;

        // Spread leftover space either between the thumbnails or onto the outer margin
        if (extraSpace > 1) {
            int phi = Math.round(extraSpace / (thumbnailsPerRow - 1));
            float psi = extraSpace - phi * (thumbnailsPerRow - 1);
            int omega = Math.round(extraSpace / 2);

            // psi is what remains after each inner gap gets phi. If it exceeds what is left after
            // giving omega to each of two margins, or is negative, the outer margin takes omega
            // instead. In the example, phi = 1, psi = 0 and omega = 1, so padding becomes 5.
            if (psi > extraSpace - omega * 2 || psi < 0) {
                outerMargin += omega;
            } else {
                padding += phi;
            }
        }
    }

    @Override
    protected final int itemsPerPage() {
        // Uses integer division: 3 per row gives 3 * 4 = 12 items, and 4 per row gives 4 * 5 = 20.
        return thumbnailsPerRow * (thumbnailsPerRow * 4 / 3);
    }

    @Override
    public final LayoutType getType() {
        return LayoutType.GRID;
    }

    public final void setThumbnailsPerRow(int thumbnailsPerRow) {
        this.thumbnailsPerRow = thumbnailsPerRow;
    }

    @Override
    public final int getNextIndex(int prev, NavDirection direction) {
        int nextIndex = super.getNextIndex(prev, direction);

        switch (direction) {
            case LEFT:
                // If the inherited navigation leaves the index unchanged, left and right still
                // step by one, clamped to the first and last item.
                if (nextIndex == prev && nextIndex > 0) {
                    --nextIndex;
                }

                break;

            case RIGHT:
                if (nextIndex == prev && nextIndex < (getItemCount() - 1)) {
                    ++nextIndex;
                }

                break;

            default:
                break;
        }

        return nextIndex;
    }
}
