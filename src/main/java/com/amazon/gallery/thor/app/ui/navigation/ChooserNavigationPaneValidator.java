package com.amazon.gallery.thor.app.ui.navigation;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ChooserNavigationPaneValidator extends NavigationPaneItemValidator {
    private static final Set<NavigationPaneItem> BLACKLIST_ITEMS = new HashSet(Arrays.asList(new NavigationPaneItem[] {
        NavigationPaneItem.Video
    }));
    private final boolean imageRequestIntent;

    public ChooserNavigationPaneValidator(final Intent intent) {
        // Exact string match, so "image/jpeg" or a null type leaves the blacklist empty.
        imageRequestIntent = intent.getType() != null && intent.getType().equals("image/*");
    }

    protected final Set<NavigationPaneItem> getBlacklistItems() {
        if (imageRequestIntent)
            return BLACKLIST_ITEMS;
        return Collections.emptySet();
    }
}
