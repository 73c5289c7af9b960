/*
 * Provides a LayoutItemList for layout tests that keeps real drawable items in memory. getItem
 * creates an Item on first request and buffers it by index until discardItem drops it; commit
 * snapshots the buffer into an index list and a matching item list, which getCommittedItems hands
 * back. The buffer methods are synchronized so the layout thread and the test thread can both
 * reach them.
 */
package com.amazon.gallery.foundation.ui.layout;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.ImageDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Layout items for tests, made the way the gallery's drawable list makes them: an item is created
 * on first request and kept until discarded, a commit publishes the kept ones, and the translation
 * is all that separates view and layout coordinates.
 */
public class TestItemList implements LayoutItemList {
    private final int count;
    private final int contentWidth;
    private final int contentHeight;
    /**
     * A TreeMap keeps indices ascending, so a commit lists indices and items in index order, the
     * two lists matching position for position.
     */
    private final TreeMap<Integer, Item> buffer = new TreeMap<Integer, Item>();
    private Pair<List<Integer>, List<LayoutItem>> committed =
            new Pair<List<Integer>, List<LayoutItem>>(new ArrayList<Integer>(), new ArrayList<LayoutItem>());
    private final PointF translation = new PointF();

    public TestItemList(int count, int contentWidth, int contentHeight) {
        this.count = count;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
    }

    /** A drawable item that records how it was loaded and focused. */
    public static class Item extends ImageDrawable implements LayoutItem {
        public final int contentWidth;
        public final int contentHeight;
        public LoadReason loaded;
        public boolean focused;

        public Item(int contentWidth, int contentHeight) {
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
        }

        @Override
        public void setRect(RectF rect) {
            // Stores the rect as a centre and a size with z at 0; for example (4, 4, 332, 332)
            // becomes centre (168, 168) and size 328 x 328.
            setPos(rect.centerX(), rect.centerY(), 0);
            setDimensions(rect.width(), rect.height());
        }

        @Override
        public void translate(float dx, float dy) {
            // Shifts only x and y of pos, leaving the depth as it was.
            setPos(pos[0] + dx, pos[1] + dy, pos[2]);
        }

        @Override
        public void setFocus(boolean focus) {
            focused = focus;
        }

        @Override
        public void setFocus(boolean focus, int regionIndex) {
            focused = focus;
        }

        @Override
        public void setHighlight(boolean highlight) {
        }

        @Override
        public void loadTexture(LoadReason reason) {
            // Keeps only the latest reason, so a test can tell a preload from a plain load.
            loaded = reason;
        }

        @Override
        public int getContentWidth() {
            return contentWidth;
        }

        @Override
        public int getContentHeight() {
            return contentHeight;
        }

        @Override
        public String getDescription() {
            return "item";
        }
    }

    /**
     * Reads back an item's rect; an index not yet buffered gets a fresh item, whose rect is
     * whatever a new drawable holds.
     */
    public final RectF rect(int index) {
        RectF rect = new RectF();
        getItem(index).getRect(rect);
        return rect;
    }

    @Override
    public synchronized LayoutItem getItem(int index) {
        Item item = buffer.get(index);
        if (item == null) {
            item = new Item(contentWidth, contentHeight);
            buffer.put(index, item);
        }
        return item;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public synchronized void discardItem(int index) {
        // After this, the same index yields a new item that has lost its rect, load reason and
        // focus.
        buffer.remove(index);
    }

    @Override
    public synchronized void commit() {
        // Copies the buffer, so later getItem or discardItem calls do not change what was
        // committed.
        committed = new Pair<List<Integer>, List<LayoutItem>>(new ArrayList<Integer>(buffer.keySet()),
                new ArrayList<LayoutItem>(buffer.values()));
    }

    @Override
    public void setTranslation(float x, float y) {
        translation.set(x, y);
    }

    @Override
    public void getTranslation(PointF out) {
        out.set(translation);
    }

    @Override
    public void setLayoutType(LayoutType layoutType) {
    }

    @Override
    public void recalculateVisibility(AbstractDrawable drawable) {
    }

    @Override
    public synchronized Pair<List<Integer>, List<LayoutItem>> getCommittedItems() {
        return committed;
    }

    @Override
    public PointF viewCoordToLayoutCoord(float x, float y) {
        // Layout coordinates are view coordinates minus the translation; with translation (0,
        // -2320) the view point (500, 500) is (500, 2820) in the layout.
        return new PointF(x - translation.x, y - translation.y);
    }

    @Override
    public void viewRectToLayoutRect(RectF viewRect, RectF layoutRect) {
        layoutRect.set(viewRect);
    }

    @Override
    public void viewShiftToLayoutShift(PointF shift) {
    }
}
