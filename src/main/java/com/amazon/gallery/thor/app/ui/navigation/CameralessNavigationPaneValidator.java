/*
 * Validator that, once enabled, hides the CameraRoll entry from the navigation pane. Its blacklist
 * is a fixed one-item set shared by every instance.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CameralessNavigationPaneValidator extends NavigationPaneItemValidator {
    private static final Set<NavigationPaneItem> BLACKLIST_ITEMS = new HashSet(Arrays.asList(new NavigationPaneItem[] {
        NavigationPaneItem.CameraRoll
    }));

    protected final Set<NavigationPaneItem> getBlacklistItems() {
        return BLACKLIST_ITEMS;
    }
}
