/*
 * Lets an action decide whether it applies to a layout item, label itself for that item and run on
 * it.
 */
package com.amazon.gallery.foundation.ui.contextmenu;

import com.amazon.gallery.foundation.ui.layout.LayoutItem;

/**
 * An entry of the context menu of a layout item.
 */
public interface ContextMenuAction {
    /**
     * @return whether the action applies to the item, and so shows in its menu
     */
    boolean isValid(LayoutItem layoutItem);

    /**
     * Text of the menu entry, which may depend on the item.
     */
    String getMenuItemLabel(LayoutItem layoutItem);

    void execute(LayoutItem layoutItem);
}
