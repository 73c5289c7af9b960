/*
 * Builds context menus as amazon.widget.PopupMenu instances anchored to the given view.
 */
package com.amazon.gallery.thor.dagger;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.amazon.gallery.foundation.ui.contextmenu.ContextMenuFactory;

public final class ThorContextMenuFactory implements ContextMenuFactory {

    @Override
    public PopupMenu createPopupMenu(Context context, View view) {
        // Each call returns a new menu, which is usable as an android.widget.PopupMenu.
        return new amazon.widget.PopupMenu(context, view);
    }
}
