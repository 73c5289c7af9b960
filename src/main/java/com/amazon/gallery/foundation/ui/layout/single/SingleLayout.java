/*
 * Lays items out one per slot in a horizontal strip, where each slot is the size of the client
 * rect and each item is scaled to fit inside it. Slots advance by the item's rendered width plus
 * spacing. bringToView pre-lays the neighbouring four-item page when the index reaches a page
 * edge.
 */
package com.amazon.gallery.foundation.ui.layout.single;

import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.layout.LayoutDirection;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.PagedLayout;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.utils.math.MathUtils;

/**
 * A simple left-to-right layout
 */
public final class SingleLayout extends PagedLayout {
    private SingleLayout(byte unused) {
        padding = 80;
    }

    public SingleLayout() {
        this((byte) 0);
        // Assigned directly because setScrollDirection does nothing in this class.
        scrollDirection = ScrollDirection.HORIZONTAL;
    }

    @Override
    public final void setScrollDirection(ScrollDirection scrollDirection) {
        // not supported - SingleLayout is always horizontal
    }

    @Override
    public final LayoutType getType() {
        return LayoutType.SINGLE;
    }

    @Override
    public final void init() {
        super.init();
    }

    @Override
    protected final int itemsPerPage() {
        return 4;
    }

    @Override
    protected final int getAttachPointPadding() {
        return 0;
    }

    @Override
    protected final RectF layout(int from, int to) {
        RectF rc = new RectF(clientRect);
        RectF frame = new RectF(clientRect);

        if (from > 0) {
            // A range that does not start at index 0 begins one 80-unit gap in.
            frame.offset(80.0F, 0);
        }

        RectF lastFrame = null, lastSlotFrame = null;

        for (int i = from; i < to; ++i) {
            LayoutItem item = layoutItems.getItem(i);
            if (item != null) {
                RectF renderedFrame = MathUtils.scaleToFit(item.getContentWidth(),
                        item.getContentHeight(), frame);

                if (lastFrame != null) {
                    float curOffset = renderedFrame.left - frame.left;
                    float lastOffset = lastFrame.left - lastSlotFrame.left;

                    // Shifts the slot so this item sits at least as far into its slot as the
                    // previous item did: a previous offset of 300 and a current offset of 0 move
                    // both frames 300 to the right.
                    if (lastOffset > curOffset) {
                        frame.offset(lastOffset - curOffset, 0);
                        renderedFrame.offset(lastOffset - curOffset, 0);
                    }
                }

                lastSlotFrame = new RectF(frame);
                lastFrame = new RectF(renderedFrame);

                item.setRect(renderedFrame);
                rc.union(frame);

                float delta = renderedFrame.right - frame.left;
                // delta starts at the rendered item's right edge. When fewer than 80 units
                // separate that edge from the slot's right edge, the shortfall is added: a gap of
                // 20 adds 60, so the next slot starts 60 past the rendered edge.
                if (frame.right - renderedFrame.right < 80.0F) {
                    delta += 80.0F - (frame.right - renderedFrame.right);
                }
                frame.offset(delta, 0);
            }
        }

        return rc;
    }

    @Override
    public final void bringToView(int index, float duration) {
        super.bringToView(index, duration);
        // With four items per page, indices 3, 7, and so on pre-lay the next page, and indices 0,
        // 4, and so on pre-lay the previous one.
        if (index % 4 == 3) {
            prelayoutPage(LayoutDirection.FORWARD);
        } else if (index % 4 == 0) {
            prelayoutPage(LayoutDirection.REVERSE);
        }
    }
}
