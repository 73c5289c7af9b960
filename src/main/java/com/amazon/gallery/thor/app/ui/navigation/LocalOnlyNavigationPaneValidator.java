/*
 * Validator that, once enabled, hides the CloudDriveFiles entry. The pane enables it whenever no
 * FOLDER tags exist.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LocalOnlyNavigationPaneValidator extends NavigationPaneItemValidator {
    private static final Set<NavigationPaneItem> BLACKLIST_ITEMS = new HashSet(Arrays.asList(new NavigationPaneItem[] {
        NavigationPaneItem.CloudDriveFiles
    }));

    protected final Set<NavigationPaneItem> getBlacklistItems() {
        return BLACKLIST_ITEMS;
    }
}
