package com.amazon.gallery.framework.screensaver;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single shared holder of the Context that LastIndexWriter uses to reach the default shared
 * preferences.
 */
@Singleton
public final class LastScreenSaverIndex {

    /**
     * A context object that allows access to the application-specific resources and
     * classes, as well as up-calls for application-level operations such as launching
     * activities, broadcasting and receiving intents, etc.
     */
    final Context context;


    /**
     * Constructor.
     */
    @Inject
    public LastScreenSaverIndex(final Context context) {
        this.context = context;
    }

    /**
     * Stores the index the screensaver was showing, for the next start to resume from.
     */
    public final void setLastIndex(final int lastIndex) {
        new LastIndexWriter(this, lastIndex).run();
    }
}
