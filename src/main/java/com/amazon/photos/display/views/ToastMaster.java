/*
 * Shows short toasts from any thread: each request is posted to the main looper, where the
 * previous toast is cancelled before the new one is made and shown.
 */
package com.amazon.photos.display.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Shows toasts from any thread, one at a time: a new toast replaces the one still showing.
 */
public class ToastMaster {

    @NonNull
    private final Context context;
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @CheckForNull
    private Toast current;

    public ToastMaster(@NonNull final Context context) {
        this.context = context;
    }

    public void showToast(final int resId) {
        // The string is looked up on the calling thread; only the showing is handed to the main
        // thread.
        showToast(context.getString(resId));
    }

    public void showToast(@CheckForNull final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // current is read and written only inside posted runnables, all on the main
                // thread, so two threads never touch it at once.
                if (current != null) {
                    current.cancel();
                }
                current = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                current.show();
            }
        });
    }
}
