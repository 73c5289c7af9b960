/*
 * Holds a soft key's id, icon id and stock flag, and leaves it to each subclass to decide, per
 * view, whether the key is shown.
 */
package com.amazon.gallery.framework.kindle.ui.softkeybar;

import com.amazon.gallery.framework.gallery.view.ViewManager;

public abstract class SoftKey {
    public int id;
    public int iconId;
    public boolean isStockButton;

    public SoftKey(int id) {
        // Stock keys need no icon, so iconId is set to -1.
        this(id, -1, true);
    }
    public SoftKey(int id, int iconId, boolean isStockButton) {
        this.id = id;
        this.iconId = iconId;
        this.isStockButton = isStockButton;
    }

    public abstract boolean shouldDisplayForView(ViewManager viewManager);
}
