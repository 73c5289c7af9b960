/*
 * Lets callers supply the PopupMenu that ContextMenu creates on each showMenuForItem call, in
 * place of the default one.
 */
package com.amazon.gallery.foundation.ui.contextmenu;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Factory for creating PopupMenu.
 */
public interface ContextMenuFactory {
    PopupMenu createPopupMenu(Context context, View anchor);
}
