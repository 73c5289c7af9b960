/*
 * Runnable that stores an index captured at construction in the default shared preferences of the
 * owner's context, under one fixed key.
 */
package com.amazon.gallery.framework.screensaver;

import android.preference.PreferenceManager;

public final class LastIndexWriter implements Runnable {

    /** The shared preferences key to update. */
    private static final String KEY = "com.amazon.bueller.photos.screensaver.LAST_INDEX";


    final LastScreenSaverIndex owner;
    final int lastIndex;


    public LastIndexWriter(final LastScreenSaverIndex owner, final int lastIndex) {
        this.owner = owner;
        this.lastIndex = lastIndex;
    }


    @Override
    public final void run() {
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(owner.context)
            .edit()
            .putInt(KEY, lastIndex)
            .apply();
    }
}
