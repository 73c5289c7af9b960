/*
 * Fills a run of layout items, in order, into the client rect as a strip of columns along the
 * scroll axis (rows when scrolling is vertical). For each column, generate asks every fitting
 * RootImageEater for its length and cells and scores them against the next items' shapes. It gives
 * the cheapest eater's cells to those items and then moves on by the column length plus padding.
 * Set eaters, padding, scrollDirection and the client rect before calling generate.
 */
package com.amazon.gallery.foundation.ui.layout.mosaic;

import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutItemList;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out as a mosaic: column after column (rows when scrolling vertically), each shaped by
 * the root eater whose cells best match the shapes of the next items.
 */
public class MosaicGenerator {
    /**
     * May be null, and then every column holds a single item.
     */
    public RootImageEater[] eaters;
    public int padding;
    public ScrollDirection scrollDirection = ScrollDirection.HORIZONTAL;
    /**
     * Filled by copying values in setClientRect, so later changes to the caller's rect don't move
     * the layout.
     */
    private final RectF clientRect = new RectF();

    public final void setClientRect(RectF clientRect) {
        this.clientRect.set(clientRect);
    }

    /**
     * Sets the rects of items from (inclusive) to to (exclusive), starting padding past the
     * client rect's leading edge, and returns their bounds. Each column takes the eater, among
     * those taking no more items than remain, whose cells' aspect ratios differ least from the
     * items' on average; the first such eater wins a tie. When no eater fits, one item gets a
     * square cell. A single page shorter than the client rect is centred in it.
     */
    public final RectF generate(LayoutItemList items, int from, int to, boolean isSinglePage) {
        final boolean vertical = scrollDirection == ScrollDirection.VERTICAL;
        // For example, a client rect 600 high with padding 10 leaves 580 for a horizontal mosaic.
        final float across = (vertical ? clientRect.width() : clientRect.height()) - 2 * padding;
        final float acrossStart = (vertical ? clientRect.left : clientRect.top) + padding;
        // The leading edge of the next column; it only grows.
        float along = (vertical ? clientRect.top : clientRect.left) + padding;
        final RectF bounds = new RectF();
        final List<RectF> cells = new ArrayList<RectF>();
        final List<RectF> bestCells = new ArrayList<RectF>();

        int index = from;
        while (index < to) {
            float bestCost = Float.MAX_VALUE;
            float bestLength = across;
            bestCells.clear();
            if (eaters != null) {
                for (RootImageEater eater : eaters) {
                    // Skipping oversized eaters keeps index + i below to when the cells are
                    // matched to items.
                    if (eater.size() > to - index) {
                        continue;
                    }
                    float length = eater.length(across);
                    cells.clear();
                    eater.cells(column(vertical, along, length, acrossStart, across), padding, vertical, cells);
                    float cost = 0;
                    for (int i = 0; i < cells.size(); i++) {
                        RectF cell = cells.get(i);
                        // The log of the ratio scores a cell twice too wide the same as one twice
                        // too narrow: a 2:1 or a 1:2 cell for a square item both cost log 2, about
                        // 0.69.
                        cost += Math.abs(Math.log(cell.width() / cell.height() / aspect(items.getItem(index + i))));
                    }
                    // Averaging per cell lets a three-cell eater compete fairly with a one-cell
                    // eater.
                    cost /= cells.size();
                    if (cost < bestCost) {
                        bestCost = cost;
                        bestLength = length;
                        bestCells.clear();
                        // Copies the references because cells is cleared for the next eater; the
                        // RectF objects themselves are new for each eater.
                        bestCells.addAll(cells);
                    }
                }
            }
            // Reached when eaters is null or every eater needs more items than remain. The cell is
            // across by across, which matches bestLength.
            if (bestCells.isEmpty()) {
                bestCells.add(column(vertical, along, across, acrossStart, across));
            }
            for (RectF cell : bestCells) {
                // index advances once per cell, so an eater of n cells uses up n items. A null
                // item still adds its cell to the bounds.
                LayoutItem item = items.getItem(index++);
                if (item != null) {
                    item.setRect(cell);
                }
                // bounds starts empty, so the first union simply takes the cell.
                bounds.union(cell);
            }
            // For example, with across 580, padding 10, xSpan 3 and ySpan 2, the column is 870
            // long and the next one starts 880 further on.
            along += bestLength + padding;
        }

        if (isSinglePage && !bounds.isEmpty()) {
            // This is the room left before the trailing padding. For example, client right 1000,
            // padding 10 and bounds right 790 give free 200 and a shift of 100.
            float free = vertical ? clientRect.bottom - padding - bounds.bottom
                    : clientRect.right - padding - bounds.right;
            if (free > 0) {
                float dx = vertical ? 0 : free / 2;
                float dy = vertical ? free / 2 : 0;
                // Moves every item in the range, including those placed in earlier columns. bounds
                // is shifted by the same amount so that it stays their union.
                for (int i = from; i < to; i++) {
                    LayoutItem item = items.getItem(i);
                    if (item != null) {
                        item.translate(dx, dy);
                    }
                }
                bounds.offset(dx, dy);
            }
        }
        return bounds;
    }

    /**
     * Builds a rect length long at along on the scroll axis and across wide from acrossStart, with
     * the axes swapped for vertical scrolling.
     */
    private static RectF column(boolean vertical, float along, float length, float acrossStart, float across) {
        return vertical ? new RectF(acrossStart, along, acrossStart + across, along + length)
                : new RectF(along, acrossStart, along + length, acrossStart + across);
    }

    /**
     * Width over height of the item's content; 1 when unknown.
     */
    private static float aspect(LayoutItem item) {
        // Non-positive sizes count as unknown, which also keeps the division from dividing by
        // zero.
        if (item == null || item.getContentWidth() <= 0 || item.getContentHeight() <= 0) {
            return 1.0f;
        }
        return (float) item.getContentWidth() / item.getContentHeight();
    }
}
