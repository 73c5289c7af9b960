/*
 * Checks how a horizontal MosaicLayout builds columns from the given eaters, how pages follow one
 * another as scrolling reaches them, and how a short or empty layout is placed. mosaic() builds
 * the layout over a fresh TestItemList whose items share one content size, then idles the layout
 * thread so the first page is placed before the asserts.
 */
package com.amazon.gallery.foundation.ui.layout.mosaic;

import static com.amazon.gallery.foundation.ui.layout.mosaic.ImageEater.fillEater;
import static com.amazon.gallery.foundation.ui.layout.mosaic.ImageEater.rootEater;
import static com.amazon.gallery.foundation.ui.layout.mosaic.ImageEater.splitEater;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.layout.LayoutThread;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.ui.layout.TestItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A horizontal mosaic in a 1000 x 400 view with padding 10: columns are 380 high, a square column
 * is 380 wide and a column of two stacked 285 x 185 cells is 285 wide.
 */
@RunWith(RobolectricTestRunner.class)
public class MosaicLayoutTest {
    /**
     * A column holding one item in a square cell.
     */
    private static final RootImageEater SQUARE = rootEater(1, 1, fillEater(1));
    /**
     * A column holding two items, one above the other, in 285 x 185 cells.
     */
    private static final RootImageEater TWO_STACKED = rootEater(3, 4, splitEater(SplitDimension.VERTICAL, fillEater(1), fillEater(1)));

    private final LayoutThread layoutThread = new LayoutThread();
    private TestItemList items;

    private MosaicLayout mosaic(int count, int contentWidth, int contentHeight, RootImageEater... eaters) {
        items = new TestItemList(count, contentWidth, contentHeight);
        MosaicLayout mosaic = new MosaicLayout();
        mosaic.setScrollDirection(ScrollDirection.HORIZONTAL);
        mosaic.setEaters(eaters);
        mosaic.setPadding(10);
        mosaic.setLayoutItems(items);
        mosaic.setViewRect(new RectF(0, 0, 1000, 400));
        mosaic.setLayoutThread(layoutThread);
        mosaic.init();
        mosaic.layout();
        shadowOf(layoutThread.getLooper()).idle();
        return mosaic;
    }

    @After
    public void tearDown() {
        layoutThread.quit();
    }

    @Test
    public void columnsFitTheItemsShapesAndPagesFollowEachOther() {
        MosaicLayout mosaic = mosaic(30, 400, 300, SQUARE, TWO_STACKED);
        // Landscape items go two to a column; the odd item closing the first page of 23 is square.
        assertEquals(new RectF(10, 10, 295, 195), items.rect(0));
        assertEquals(new RectF(10, 205, 295, 390), items.rect(1));
        // A stacked column is 285 wide plus 10 padding, so column k starts at 10 + 295k; 11 of
        // them hold items 0 to 21, and item 22's square starts at 10 + 11 * 295 = 3255.
        assertEquals(new RectF(305, 10, 590, 195), items.rect(2));
        assertEquals(new RectF(3255, 10, 3635, 390), items.rect(22));

        // Scrolling lays out the second page, which starts a padding after the first.
        mosaic.setTranslation(-2700, 0);
        shadowOf(layoutThread.getLooper()).idle();
        // The second page begins 10 after 3635.
        assertEquals(new RectF(3645, 10, 3930, 195), items.rect(23));
        mosaic.setTranslation(-4000, 0);
        PointF translation = new PointF();
        mosaic.getTranslation(translation);
        // Items 23 to 28 fill three stacked columns up to 4520, item 29's square spans 4530 to
        // 4910, and -4000 is clamped to 1000 - 4910.
        assertEquals(1000 - 4910, translation.x, 0);
        // View x 700 is layout x 4610, inside item 29's square.
        assertEquals(29, mosaic.hitTest(700, 200).index);

        // Portrait items fit square columns better.
        mosaic(2, 300, 400, SQUARE, TWO_STACKED);
        // Item 1 lands in a square column, 380 high.
        assertEquals(380, items.rect(1).height(), 0);
    }

    @Test
    public void aLonePageIsCentredAndALeftoverItemGetsASquare() {
        mosaic(3, 400, 300, SQUARE, TWO_STACKED);
        // 685 wide, so 152.5 more on each side.
        assertEquals(new RectF(162.5f, 10, 447.5f, 195), items.rect(0));
        // Items 0 and 1 share one stacked column and item 2 takes the square, 10 after it.
        assertEquals(new RectF(457.5f, 10, 837.5f, 390), items.rect(2));

        mosaic(1, 400, 300, TWO_STACKED);
        // With only the stacked eater, the single item still gets a 380 square, centred at (1000 -
        // 380) / 2 = 310.
        assertEquals(new RectF(310, 10, 690, 390), items.rect(0));

        MosaicLayout empty = mosaic(0, 400, 300, SQUARE);
        empty.setTranslation(-500, 0);
        PointF translation = new PointF();
        empty.getTranslation(translation);
        // An empty mosaic stays at translation 0.
        assertEquals(0, translation.x, 0);
    }
}
