/*
 * Holds only the intent filter for connectivity change broadcasts, for use when registering a
 * receiver. The private constructor keeps the class from being instantiated.
 */
package com.amazon.gallery.foundation.utils.service;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * The broadcast that tells of the network connection changing.
 */
public final class NetworkConnectionReceiver {

    private NetworkConnectionReceiver() {
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
