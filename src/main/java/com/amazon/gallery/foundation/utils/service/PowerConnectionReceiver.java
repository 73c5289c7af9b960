/*
 * Holds only the intent filter for the charger plug and unplug broadcasts, and cannot be
 * instantiated.
 */
package com.amazon.gallery.foundation.utils.service;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * The broadcasts that tell of the charger being plugged in or out.
 */
public final class PowerConnectionReceiver {

    private PowerConnectionReceiver() {
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        // A single filter matches both actions, so one registered receiver hears both events.
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        return filter;
    }
}
