/*
 * A callback run after the hand-off that only logs an info line naming the app's package; it
 * changes no state.
 */
package com.amazon.gallery.framework.kindle.action;

import android.content.Context;

import com.amazon.gallery.foundation.utils.log.GLogger;

/**
 * Runs once the items were handed to the e-mail app.
 */
public final class ShareToEmailPostAction implements Runnable {
    private static final String TAG = ShareToEmailPostAction.class.getName();
    /**
     * Held only to read the package name for the log line.
     */
    private final Context context;

    public ShareToEmailPostAction(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        GLogger.i(TAG, "Items handed to the e-mail app of %s", context.getPackageName());
    }
}
