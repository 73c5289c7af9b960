/*
 * Checks where a vertical three-column GridLayout places 400 x 300 items, how far it lets itself
 * scroll, which item a view point hits and how directional navigation moves between indices.
 * grid() builds the layout over a fresh TestItemList and idles the layout thread's looper, so
 * every placement is finished before the asserts read it.
 */
package com.amazon.gallery.foundation.ui.layout.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.controller.NavDirection;
import com.amazon.gallery.foundation.ui.layout.LayoutDirection;
import com.amazon.gallery.foundation.ui.layout.LayoutEdge;
import com.amazon.gallery.foundation.ui.layout.LayoutThread;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.ui.layout.TestItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * A vertical grid of 3 columns in a 1000 x 1000 view: thumbnails 328 wide, 4 apart, 12 a page.
 */
@RunWith(RobolectricTestRunner.class)
public class GridLayoutTest {
    private final LayoutThread layoutThread = new LayoutThread();
    private TestItemList items;

    private GridLayout grid(int count) {
        items = new TestItemList(count, 400, 300);
        GridLayout grid = new GridLayout();
        grid.setScrollDirection(ScrollDirection.VERTICAL);
        grid.setThumbnailsPerRow(3);
        grid.setLayoutItems(items);
        grid.setViewRect(new RectF(0, 0, 1000, 1000));
        grid.setClientRect(new RectF(0, 0, 1000, 1000));
        grid.setLayoutThread(layoutThread);
        grid.init();
        grid.layout();
        idle();
        return grid;
    }

    private void idle() {
        shadowOf(layoutThread.getLooper()).idle();
    }

    private static float translationY(GridLayout grid) {
        PointF translation = new PointF();
        grid.getTranslation(translation);
        return translation.y;
    }

    @After
    public void tearDown() {
        layoutThread.quit();
    }

    @Test
    public void placesItemsInRowsScrollsWithinBoundsAndHitTests() {
        GridLayout grid = grid(30);

        // Each cell is 328 square with a pitch of 332, so item i sits in row i / 3 and column i %
        // 3; item 3 starts the second row at y 336.
        assertEquals(new RectF(4, 4, 332, 332), items.rect(0));
        assertEquals(new RectF(668, 4, 996, 332), items.rect(2));
        assertEquals(new RectF(4, 336, 332, 664), items.rect(3));
        // The third page holds the last 6 items, in rows 8 and 9.
        assertEquals(new RectF(336, 2992, 664, 3320), items.rect(28));

        // Scrolling stops at the last row and at the top.
        grid.setTranslation(0, -2500);
        idle();
        // -2500 goes past the end, so it is clamped to the view height minus the content's 3320.
        assertEquals(1000 - 3320, translationY(grid), 0);
        // At translation -2320 the view point (500, 500) is layout y 2820, row 8, middle column: 8
        // * 3 + 1 = 25.
        assertEquals(25, grid.hitTest(500, 500).index);
        grid.setTranslation(0, 500);
        idle();
        // Positive translation is clamped to 0, the top.
        assertEquals(0, translationY(grid), 0);
        assertEquals(1, grid.hitTest(500, 100).index);
        // y 334 falls in the 4-pixel gap between rows 0 and 1, so nothing is hit.
        assertNull(grid.hitTest(500, 334));

        // Right wraps to the next row at a row's end; down goes to the item below.
        assertEquals(1, grid.getNextIndex(0, NavDirection.RIGHT));
        assertEquals(3, grid.getNextIndex(2, NavDirection.RIGHT));
        assertEquals(4, grid.getNextIndex(1, NavDirection.DOWN));
        // Left from the first item has nowhere to go and returns the same index.
        assertEquals(0, grid.getNextIndex(0, NavDirection.LEFT));
    }

    @Test
    public void emptyAndSingleItemGridsDoNotScroll() {
        GridLayout empty = grid(0);
        assertNull(empty.hitTest(500, 500));
        // With no items the first visible index is -1 and a scroll leaves the translation at 0.
        assertEquals(-1, empty.getFirstVisibleItemIndex(LayoutDirection.FORWARD));
        empty.setTranslation(0, -500);
        assertEquals(0, translationY(empty), 0);

        GridLayout one = grid(1);
        assertEquals(new RectF(4, 4, 332, 332), items.rect(0));
        assertEquals(0, one.hitTest(100, 100).index);
        assertNull(one.hitTest(500, 100));
        one.setTranslation(0, -500);
        assertEquals(0, translationY(one), 0);
    }

    @Test
    public void aFullPageEndsTheGridAtItsLastRow() {
        RectF bounds = new RectF();
        Set<LayoutEdge> edges = new HashSet<LayoutEdge>();
        grid(12).getLayoutBounds(bounds, edges);
        // Four rows of 332 end at 1328, and with every item placed the bottom edge is reported.
        assertEquals(1328, bounds.bottom, 0);
        assertTrue(edges.contains(LayoutEdge.BOTTOM));

        GridLayout thirteen = grid(13);
        thirteen.getLayoutBounds(bounds, edges);
        // A thirteenth item opens a fifth row, ending at 1660; index 13 is past the last item, so
        // it is never computed.
        assertEquals(1660, bounds.bottom, 0);
        assertFalse(thirteen.hasIndexComputed(13));
        assertTrue(thirteen.hasIndexComputed(12));
    }
}
