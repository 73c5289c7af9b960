/*
 * Shows or hides the connection bar with the text for offline or unreliable, each change posted to
 * the layout's own queue. The isLocalView flag is read only when a post runs, so it wins over any
 * show request. A connectivity listener, added in the constructor and removed in onDestroy, hides
 * the bar when the network comes back; nothing here shows it when the network goes.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.photos.R;

/**
 * The bar that says the cloud can't be reached. The renderer drives it from its thread, so every
 * change is posted to the bar's view. Views of the device's own items never show it.
 */
public class NetworkIndicator {
    public enum Status {
        OFFLINE, UNRELIABLE
    }

    public final ViewGroup layout;
    public volatile boolean isLocalView = false;
    private final Context activity;
    private final NetworkConnectivity networkConnectivity;
    private final NetworkConnectivity.OnConnectivityChanged connectivityListener = new NetworkConnectivity.OnConnectivityChanged() {
        @Override
        public void onNetworkConnectionStatusChanged(final NetworkConnectivity.ConnectionStatus status) {
            // Back online: the bar goes until the renderer finds a fault again.
            if (status != NetworkConnectivity.ConnectionStatus.NONE) {
                // The status argument has no effect when hiding.
                showIndicator(false, Status.OFFLINE);
            }
        }
    };

    public NetworkIndicator(final Context activity, final NetworkConnectivity networkConnectivity, final ViewGroup layout) {
        this.activity = activity;
        this.networkConnectivity = networkConnectivity;
        this.layout = layout;
        networkConnectivity.addOnConnectivityChangedListener(connectivityListener);
    }

    public final void showIndicator(final boolean visible, final Status status) {
        layout.post(new Runnable() {
            @Override
            public void run() {
                // Setting isLocalView before the post runs suppresses a show already requested.
                final boolean show = visible && !isLocalView;
                if (show) {
                    ((TextView) layout.findViewById(R.id.network_indicator_text)).setText(status == Status.OFFLINE
                            ? R.string.adrive_gallery_common_network_offline : R.string.adrive_gallery_common_network_unreliable);
                }
                layout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Lifts the bar by the offset, in pixels, above the bottom edge.
     */
    public final void setOffset(final int offset) {
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.setTranslationY(-offset);
            }
        });
    }

    public final void onDestroy() {
        // Pairs with the registration in the constructor; until it runs the listener keeps
        // receiving status changes.
        networkConnectivity.removeOnConnectivityChangedListener(connectivityListener);
    }
}
