package com.amazon.gallery.foundation.ui.contextmenu;

import android.widget.PopupMenu;

/**
 * Factory for creating PopupMenu.
 */
public interface ContextMenuFactory {
    /**
     * This is called on every showMenuForItem; the returned menu is cleared and refilled before
     * showing.
     */
    PopupMenu createPopupMenu();
}
