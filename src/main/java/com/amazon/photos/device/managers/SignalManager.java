/*
 * Callback contract that SignalReceiver invokes once per received broadcast, passing along its
 * context and intent unchanged.
 */
package com.amazon.photos.device.managers;

import android.content.Context;
import android.content.Intent;

/**
 * Keeps a part of the device state, updated from the broadcasts that a receiver forwards to it.
 */
public interface SignalManager {

    void onSignalReceived(Context context, Intent intent);
}
