/*
 * Validator that, once enabled, hides both the AddPhoto and Settings entries. The two-item
 * blacklist is a static set shared by all instances.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FreeTimeNavigationPaneValidator extends NavigationPaneItemValidator {
    private static final Set<NavigationPaneItem> BLACKLIST_ITEMS = new HashSet(Arrays.asList(new NavigationPaneItem[] {
        NavigationPaneItem.AddPhoto, NavigationPaneItem.Settings
    }));

    protected final Set<NavigationPaneItem> getBlacklistItems() {
        return BLACKLIST_ITEMS;
    }
}
