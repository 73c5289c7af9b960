/*
 * Starts the system's global search activity and reports whether any activity took the request.
 */
package com.amazon.gallery.framework.kindle.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * The device's search, started from the app's screens in place of an in-app search.
 */
public final class KindleSearch {
    private KindleSearch() {
    }

    /**
     * True when a search app took the request.
     */
    public static boolean launchSearch(Activity activity) {
        try {
            activity.startActivity(new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH));
            return true;
        } catch (ActivityNotFoundException e) {
            // No installed activity handles the global search action, so the caller can fall back.
            return false;
        }
    }
}
