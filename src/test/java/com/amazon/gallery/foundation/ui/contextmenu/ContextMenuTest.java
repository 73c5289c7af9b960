/*
 * Checks that a context menu lists only the actions valid for the tapped item, in the order given,
 * moves its anchor to the tap point and runs the chosen action on that item. Robolectric's popup
 * shadow exposes the shown PopupMenu and its click listener. Idling the main looper lets posted
 * show and dismiss work finish before each check.
 */
package com.amazon.gallery.foundation.ui.contextmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.TestItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
    /**
     * Set by every action's execute, so the test can see which item the chosen action ran on.
     */
    private LayoutItem executedOn;

    /**
     * Builds an action whose validity and label are fixed whatever the item; the invalid Rename
     * below never reaches the menu.
     */
    private ContextMenuAction action(final String label, final boolean valid) {
        return new ContextMenuAction() {
            @Override
            public boolean isValid(LayoutItem layoutItem) {
                return valid;
            }

            @Override
            public String getMenuItemLabel(LayoutItem layoutItem) {
                return label;
            }

            @Override
            public void execute(LayoutItem layoutItem) {
                executedOn = layoutItem;
            }
        };
    }

    @Test
    public void showsTheItemsValidActionsAtTheTapAndRunsTheChosenOne() {
        Context context = RuntimeEnvironment.getApplication();
        PopupAnchor anchor = new PopupAnchor(context);
        ContextMenu menu = new ContextMenu(context, anchor,
                Arrays.asList(action("Share", true), action("Rename", false), action("Delete", true)), null);
        LayoutItem item = new TestItemList(1, 1, 1).getItem(0);
        // An array so the anonymous Runnable can set it; the menu runs that runnable once it is
        // hidden.
        final boolean[] hidden = {false};

        menu.showMenuForItem(item, 120, 80, new Runnable() {
            @Override
            public void run() {
                hidden[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        // Three actions with Rename invalid leave two, keeping Share before Delete.
        assertEquals(2, items.size());
        assertEquals("Share", items.getItem(0).getTitle().toString());
        assertEquals("Delete", items.getItem(1).getTitle().toString());
        assertTrue(menu.visible);
        assertEquals(View.VISIBLE, anchor.getVisibility());
        assertEquals(120, anchor.getX(), 0);

        // Clicking index 1 picks Delete, whose execute stores the item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(1));
        assertSame(item, executedOn);
        popup.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.visible);
        assertTrue(hidden[0]);
    }
}
