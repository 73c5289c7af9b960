/*
 * A SignalManager whose handler ignores both arguments, so forwarding a broadcast to it has no
 * effect.
 */
package com.amazon.photos.device.managers;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the battery changed broadcast. Nothing in the app reads the battery state yet, so it
 * keeps none.
 */
public class Power implements SignalManager {

    @Override
    public void onSignalReceived(final Context context, final Intent intent) {
    }
}
