/*
 * Drives selection through the view manager's controller with long taps and taps at grid item
 * centres, then checks the selected set, the selection counts the listener recorded and the
 * contextual bar's visibility events from the global bus. An Otto subscriber records each
 * visibility event as "show " or "hide ". Posting ActionCompleteEvent on the same bus is expected
 * to clear the selection and report a count of zero.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.CabVisibilityEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.view.ViewRig;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {
    private final GalleryRig rig = new GalleryRig();
    private final StringBuilder bar = new StringBuilder();
    /**
     * Registered on the global bus only after the ViewRig is built and unregistered in tearDown,
     * so it sees events from this test alone.
     */
    private final Object cab = new Object() {
        @Subscribe
        public void onCabVisibility(CabVisibilityEvent event) {
            bar.append(event.show ? "show " : "hide ");
        }
    };
    private ViewRig view;

    /**
     * Unregisters the subscriber from the process-wide bus and destroys the view manager, so
     * nothing from this test stays registered for the next one.
     */
    @After
    public void tearDown() {
        GlobalMessagingBus.unregister(cab);
        view.viewManager.onDestroy();
    }

    @Test
    public void itemsAreSelectedAndDeselectedAndTheCountFollows() throws Exception {
        MediaItem a = rig.photo("a.jpg", 64, 48, 3000);
        MediaItem b = rig.photo("b.jpg", 64, 48, 2000);
        rig.photo("c.jpg", 64, 48, 1000);
        view = new ViewRig(rig);
        GlobalMessagingBus.register(cab);
        Layout grid = view.awaitLayout(LayoutType.GRID);
        float[] first = ViewRig.centerOf(grid, 0);
        float[] second = ViewRig.centerOf(grid, 1);

        // A plain tap opens the item; selecting starts with a long tap, and then taps select.
        assertTrue(view.viewManager.getController().onLongTap(first[0], first[1]));
        assertTrue(view.viewManager.getController().onTap(second[0], second[1]));
        // Compared as sets because the order of getSelectedItems is not part of the check here.
        assertEquals(new HashSet<MediaItem>(Arrays.asList(a, b)), new HashSet<MediaItem>(view.viewManager.getSelectedItems()));
        assertTrue(view.viewManager.getController().onTap(first[0], first[1]));

        assertEquals(Arrays.asList(b), view.viewManager.getSelectedItems());
        assertEquals("selected:1 selected:2 selected:1 ", view.events.toString());
        assertEquals("show ", bar.toString());

        // Once an action is done, the selection is cleared.
        GlobalMessagingBus.post(new ActionCompleteEvent());
        assertFalse(view.multiSelect.hasSelection());
        // The clear adds a fourth token, selected:0, after the three from tapping.
        assertEquals("selected:1 selected:2 selected:1 selected:0 ", view.events.toString());
    }
}
