/*
 * Hides the camera-roll and device entries from the navigation pane by giving the base validator a
 * fixed set of items to block.
 */
package com.amazon.gallery.thor.app.ui.navigation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WhisperPlayNavigationPaneValidator extends NavigationPaneItemValidator {

    /**
     * Built once and shared by every instance, so each call to getBlacklistItems returns this same
     * set object.
     */
    private static final Set<NavigationPaneItem> BLACKLIST_ITEMS =
            new HashSet<>(Arrays.asList(NavigationPaneItem.CameraRoll, NavigationPaneItem.Device));

    @Override
    protected final Set<NavigationPaneItem> getBlacklistItems() {
        return BLACKLIST_ITEMS;
    }
}
