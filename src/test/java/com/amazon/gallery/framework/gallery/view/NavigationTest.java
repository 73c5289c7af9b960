/*
 * Drives a gallery view built on a rig of three photos from the grid into single view with a tap
 * and back out again. At each step it checks the view descriptor and the focus events heard.
 * tearDown destroys the view manager the test made.
 */
package com.amazon.gallery.framework.gallery.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.model.media.MediaItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final GalleryRig rig = new GalleryRig();
    /**
     * Set inside the test; tearDown needs it.
     */
    private ViewRig view;

    @After
    public void tearDown() {
        view.viewManager.onDestroy();
    }

    @Test
    public void tappingAnItemOpensItInSingleViewAndBackReturnsToTheGrid() throws Exception {
        // The photos are created at 3000, 2000 and 1000. The grid lists them newest first, so
        // index 1 is b.
        rig.photo("a.jpg", 64, 48, 3000);
        MediaItem b = rig.photo("b.jpg", 64, 48, 2000);
        rig.photo("c.jpg", 64, 48, 1000);
        view = new ViewRig(rig);
        Layout grid = view.awaitLayout(LayoutType.GRID);
        assertFalse(view.viewManager.isInSingleView());

        // The centre of the cell at index 1.
        float[] point = ViewRig.centerOf(grid, 1);
        // onTap returns true when it handles the tap.
        assertTrue(view.viewManager.getController().onTap(point[0], point[1]));
        view.awaitLayout(LayoutType.SINGLE);

        assertEquals(b.getObjectId(), view.viewManager.getViewDescriptor().mediaItem);
        // The focused index matches the tapped cell.
        assertEquals(1, view.viewManager.getViewDescriptor().focusedMediaItemIndex);
        // Listeners hear of the focus just after the layout changes.
        GalleryRig.await(() -> view.events.toString().contains("gained"));

        // Back from single view is handled and returns true.
        assertTrue(view.viewManager.navigateBack());
        view.awaitLayout(LayoutType.GRID);
        // In the grid the descriptor holds no item.
        assertNull(view.viewManager.getViewDescriptor().mediaItem);
        GalleryRig.await(() -> view.events.toString().contains("lost"));
        // Back in the grid there is nothing left to go back to.
        assertFalse(view.viewManager.navigateBack());
    }
}
