/*
 * Drives the panning and single-item controllers frame by frame against real grid and single
 * layouts, checking where the layout's translation and item rects end up. setUp wires a
 * TestItemList of 400 x 300 items into a layout, lays it out and idles the layout thread's looper,
 * so the result is ready before a controller is attached. Each frame advances the fake clock by 16
 * ms and runs the animation manager before the controller. The shared listener records the last
 * scroll translation and every index that gains focus.
 */
package com.amazon.gallery.foundation.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.anim.AnimManager;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutThread;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.ui.layout.TestItemList;
import com.amazon.gallery.foundation.ui.layout.grid.GridLayout;
import com.amazon.gallery.foundation.ui.layout.single.SingleLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * One layout thread per test, quit in tearDown so its looper does not outlive the test.
     */
    private final LayoutThread layoutThread = new LayoutThread();
    private TestItemList items;
    private final List<Integer> focusGained = new ArrayList<Integer>();
    /**
     * Holds the translation of the latest scroll event, compared with the layout's own translation
     * once a fling stops.
     */
    private final PointF lastScroll = new PointF();
    private final ScrollListener listener = new ScrollListener() {
        @Override
        public void onScrollEvent(ScrollDirection direction, float scrollX, float scrollY, float velocityX,
                float velocityY, float translationX, float translationY) {
            lastScroll.set(translationX, translationY);
        }

        @Override
        public void onFocusLost(int lastIndex) {
        }

        @Override
        public void onFocusGained(int focusedIndex) {
            focusGained.add(focusedIndex);
        }
    };

    @After
    public void tearDown() {
        layoutThread.quit();
    }

    private <L extends Layout> L setUp(L layout, RectF view, int count) {
        items = new TestItemList(count, 400, 300);
        layout.setLayoutItems(items);
        layout.setViewRect(view);
        layout.setClientRect(view);
        layout.setLayoutThread(layoutThread);
        layout.init();
        layout.layout();
        // Layout work is posted to the layout thread; idling its looper runs it now, so rects read
        // right after are final.
        shadowOf(layoutThread.getLooper()).idle();
        return layout;
    }

    /** Runs 16 ms frames: the animations, then the controller, as the renderer does. */
    private static void frames(int count, Runnable controller) {
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            AnimManager.getInstance().run();
            controller.run();
        }
    }

    private static void assertNear(RectF expected, RectF actual) {
        // Sums the four edge differences so one tolerance of 0.01 covers the whole rect; the
        // message names the expected rect.
        assertEquals(expected.toShortString(), 0, Math.abs(expected.left - actual.left) + Math.abs(expected.top - actual.top)
                + Math.abs(expected.right - actual.right) + Math.abs(expected.bottom - actual.bottom), 0.01);
    }

    private static PointF translation(Layout layout) {
        PointF translation = new PointF();
        layout.getTranslation(translation);
        return translation;
    }

    @Test
    public void flingScrollsAGridWithInertiaAndStopsAtItsEnd() {
        GridLayout grid = new GridLayout();
        grid.setScrollDirection(ScrollDirection.VERTICAL);
        grid.setThumbnailsPerRow(3);
        setUp(grid, new RectF(0, 0, 1000, 1000), 30);
        PanningController controller = new PanningController();
        controller.setContext(RuntimeEnvironment.getApplication());
        controller.setLayout(grid);
        controller.setScrollListener(listener);

        // 30 items in rows of 3 make 10 rows of 332, so content ends at 3320 and the furthest
        // scroll is 1000 - 3320 = -2320.
        controller.onFling(0, -2000);
        frames(5, controller);
        float moving = translation(grid).y;
        frames(300, controller);
        float stopped = translation(grid).y;
        // A moderate fling is still moving after 5 frames and coasts to a stop before reaching
        // that end.
        assertTrue(moving < 0 && stopped < moving && stopped > -2320);
        assertEquals(stopped, lastScroll.y, 0);

        // A fling ten times as fast is stopped at the end, so translation and listener both read
        // exactly -2320.
        controller.onFling(0, -20000);
        frames(300, controller);
        assertEquals(-2320, translation(grid).y, 0);
        assertEquals(-2320, lastScroll.y, 0);
    }

    @Test
    public void flingSwipesASingleLayoutToTheNextItem() {
        SingleLayout single = setUp(new SingleLayout(), new RectF(0, 0, 1000, 800), 10);
        SingleController controller = new SingleController();
        controller.setLayout(single);
        controller.setScrollListener(listener);
        // A 400 x 300 item fitted to 1000 x 800 is 1000 x 750, centred with 25 above and below;
        // the next item starts after an 80 gap, at 1000 + 80 = 1080.
        assertEquals(new RectF(1080, 25, 2080, 775), items.rect(1));

        controller.onTouchDown(500, 400);
        assertTrue(controller.onFling(-2000, 0));
        frames(30, controller);
        // One swipe moves by one item plus the gap, 1080, focuses item 1 and preloads item 2
        // beyond it.
        assertEquals(-1080, translation(single).x, 0);
        assertEquals(Integer.valueOf(1), focusGained.get(0));
        assertEquals(LayoutItem.LoadReason.FOR_PRELOAD, ((TestItemList.Item) items.getItem(2)).loaded);

        // A slow fling stays on the item.
        controller.onTouchDown(500, 400);
        assertFalse(controller.onFling(-500, 0));
    }

    @Test
    public void pinchZoomsTheCentreItemAndShrinkingZoomsBack() {
        SingleLayout single = setUp(new SingleLayout(), new RectF(0, 0, 1000, 800), 10);
        SingleController controller = new SingleController();
        controller.setLayout(single);

        assertTrue(controller.onStartPinch(400, 400, 600, 400));
        assertTrue(controller.onPinch(400, 400, 600, 400, 1.5f));
        // Item 0, 1000 x 750 at (0, 25), scaled 1.5 about the pinch centre (500, 400) becomes 1500
        // x 1125, from -250 to 1250 and from -162.5 to 962.5.
        RectF zoomed = new RectF(-250, -162.5f, 1250, 962.5f);
        assertEquals(zoomed, items.rect(0));
        // The neighbour keeps its size and its 80 gap.
        assertEquals(new RectF(1330, 25, 2330, 775), items.rect(1));
        assertFalse(controller.onTouchUp(500, 400));

        // Shrunk by less than 35%, it zooms back to where the pinch started.
        controller.onStartPinch(400, 400, 600, 400);
        controller.onPinch(400, 400, 600, 400, 0.8f);
        // 0.8 of the zoomed 1500 x 1125 is 1200 x 900 about the same centre, giving -100 to 1100
        // and -50 to 850.
        assertNear(new RectF(-100, -50, 1100, 850), items.rect(0));
        controller.onTouchUp(500, 400);
        frames(30, controller);
        // 30 frames let the zoom-back animation return to the 1.5 rect, compared with a tolerance
        // since the animation ends on floats.
        assertNear(zoomed, items.rect(0));

        // Shrunk below 65%, the pinch asks once to go back.
        controller.onStartPinch(400, 400, 600, 400);
        assertFalse(controller.onPinch(400, 400, 600, 400, 0.5f));
        assertTrue(controller.onPinch(400, 400, 600, 400, 0.5f));
    }
}
