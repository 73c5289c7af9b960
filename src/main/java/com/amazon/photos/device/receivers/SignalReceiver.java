/*
 * A broadcast receiver that fans each intent out to a fixed list of SignalManagers, bracketed by
 * two abstract hooks that subclasses implement.
 */
package com.amazon.photos.device.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.photos.device.managers.SignalManager;

/**
 * Forwards each broadcast it receives to its managers, with a hook before and after.
 */
public abstract class SignalReceiver extends BroadcastReceiver {

    private final SignalManager[] signalManagers;

    public SignalReceiver(final SignalManager... signalManagers) {
        // The varargs array is kept as passed; with no managers the hooks still run around an
        // empty loop.
        this.signalManagers = signalManagers;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The before hook runs first, and the after hook runs only after every manager has
        // returned; an exception from a manager skips the after hook.
        onBeforeManagersNotified();
        for (final SignalManager signalManager : signalManagers) {
            signalManager.onSignalReceived(context, intent);
        }
        onAfterManagersNotified();
    }

    public abstract void onBeforeManagersNotified();

    public abstract void onAfterManagersNotified();
}
