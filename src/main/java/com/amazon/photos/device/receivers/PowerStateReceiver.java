/*
 * Hands its signal managers to SignalReceiver; both hooks around their notification are empty, so
 * it adds no behaviour.
 */
package com.amazon.photos.device.receivers;

import com.amazon.photos.device.managers.SignalManager;

public class PowerStateReceiver extends SignalReceiver {
    public PowerStateReceiver(SignalManager... signalManagers) {
        super(signalManagers);
    }

    @Override
    public void onBeforeManagersNotified() {
    }

    @Override
    public void onAfterManagersNotified() {
    }
}
