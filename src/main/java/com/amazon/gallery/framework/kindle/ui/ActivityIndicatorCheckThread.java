/*
 * A background loop that parks while its screen is paused and, while resumed, computes once a
 * second whether the grid lists items while the network is down, then shows or hides the offline
 * text on the UI thread. The screen drives it through onResume, onPause and onDestroy, which share
 * the two flags under the thread's own lock; onDestroy also interrupts it so a sleep or wait ends
 * at once.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.amazon.gallery.framework.gallery.widget.GridStatus;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.photos.R;

/**
 * Checks once a second, while its grid is resumed, whether the grid shows items while the device
 * is offline, and then says so in the grid's status bar.
 */
public class ActivityIndicatorCheckThread extends Thread {
    private static final long CHECK_INTERVAL_MS = 1000;
    private final Activity activity;
    private final GridStatus<?> statusTracker;
    private final NetworkConnectivity networkConnectivity;
    private boolean resumed = false;
    private boolean destroyed = false;

    public ActivityIndicatorCheckThread(final Activity activity, final GridStatus<?> statusTracker,
                                        final NetworkConnectivity networkConnectivity) {
        super("ActivityIndicatorCheckThread");
        this.activity = activity;
        this.statusTracker = statusTracker;
        this.networkConnectivity = networkConnectivity;
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    // A loop, not a single wait, since wait can return without a notify; the lock
                    // ensures a flag change can't slip in between test and wait.
                    while (!resumed && !destroyed) {
                        wait();
                    }
                    if (destroyed) {
                        return;
                    }
                }
                // An empty grid never shows the offline text, whatever the network.
                final boolean offline = !statusTracker.visibleList.isEmpty() && !networkConnectivity.isNetworkConnected();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final TextView text = (TextView) activity.findViewById(R.id.collection_list_status_bar_text);
                        if (text != null) {
                            text.setText(R.string.adrive_gallery_common_network_offline);
                            // The text is always set, but shown only when offline; otherwise the
                            // view is gone.
                            text.setVisibility(offline ? View.VISIBLE : View.GONE);
                        }
                    }
                });
                // After onPause the loop still finishes this sleep, as the flag is tested only on
                // the next pass.
                Thread.sleep(CHECK_INTERVAL_MS);
            }
        } catch (final InterruptedException e) {
            // destroyed
        }
    }

    public final synchronized void onResume() {
        resumed = true;
        notifyAll();
    }

    public final synchronized void onPause() {
        // No notify is needed; the loop sees the cleared flag on its next pass and waits.
        resumed = false;
    }

    public final synchronized void onDestroy() {
        destroyed = true;
        notifyAll();
        interrupt();
    }
}
