/*
 * Base for filters on pane entries. Each subclass supplies a blacklist, which is consulted only
 * while the package-private enabled flag is true.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import java.util.Set;

public abstract class NavigationPaneItemValidator {
    boolean enabled = false;

    public final boolean isItemValid(NavigationPaneItem item) {
        return !enabled || !getBlacklistItems().contains(item);
    }

    protected abstract Set<NavigationPaneItem> getBlacklistItems();
}
