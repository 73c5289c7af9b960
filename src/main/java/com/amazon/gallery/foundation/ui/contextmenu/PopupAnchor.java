/*
 * Invisible view that gives ContextMenu an anchor to place at the tapped point.
 */
package com.amazon.gallery.foundation.ui.contextmenu;

import android.content.Context;
import android.view.View;

/**
 * An empty view that ContextMenu moves to the tapped point to anchor its popup there. It stays
 * invisible until a menu is shown.
 */
public class PopupAnchor extends View {
    public PopupAnchor(Context context) {
        super(context);
        // Invisible rather than gone, so it keeps taking part in layout.
        setVisibility(INVISIBLE);
    }
}
