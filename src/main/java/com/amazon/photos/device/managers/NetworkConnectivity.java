package com.amazon.photos.device.managers;

import android.content.Context;

/**
 * The older photo view's name for the app's network connectivity manager.
 */
public class NetworkConnectivity extends com.amazon.gallery.framework.network.connectivity.NetworkConnectivity {

    public NetworkConnectivity(Context context) {
        super(context);
    }
}
