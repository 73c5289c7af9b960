/*
 * Background looper thread on which a layout lays itself out around a translation. Each new
 * request removes any request still waiting before posting itself.
 */
package com.amazon.gallery.foundation.ui.layout;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The thread that lays out items as a layout's translation changes, off the thread that moves it.
 * Only the latest request waits: a new one replaces any that has not run yet.
 */
public class LayoutThread extends HandlerThread {
    private final Handler handler;

    public LayoutThread() {
        super("Layout Thread");
        // The thread must be started before getLooper, which gives null for a thread that is not
        // running.
        start();
        handler = new Handler(getLooper());
    }

    /**
     * Asks for the layout's items around translation (x, y) to be laid out in the given direction.
     */
    public final void process(final Layout layout, final float x, final float y, final LayoutDirection direction) {
        // Removing every pending message means only the newest request runs once the thread is
        // free.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                layout.layoutTranslation(x, y, direction);
            }
        });
    }

    /**
     * Drops the request that has not run yet.
     */
    public final void reset() {
        handler.removeCallbacksAndMessages(null);
    }
}
