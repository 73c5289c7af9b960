/*
 * Builds the network, storage and power state holders and wraps each in a broadcast receiver that
 * updates it. Those receivers are registered with the given context as soon as the object is
 * constructed. Callers read device state through the getters, which return the same objects the
 * receivers update. Unregistering happens explicitly or at finalization, and each unregister
 * failure is only logged, so calling it more than once does not throw.
 */
package com.amazon.photos.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.amazon.photos.Log;
import com.amazon.photos.device.managers.ExternalStorage;
import com.amazon.photos.device.managers.NetworkConnectivity;
import com.amazon.photos.device.managers.Power;
import com.amazon.photos.device.receivers.ExternalStorageStateReceiver;
import com.amazon.photos.device.receivers.NetworkStateReceiver;
import com.amazon.photos.device.receivers.PowerStateReceiver;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * DeviceStateManager class
 * This class is responsible for getting the device state
 * It manages the creation, startup and shutdown of managers and receivers
 */
public class DeviceStateManager {
    private static final String TAG = "DeviceStateManager";

    @NonNull
    private final Context context;
    private final NetworkConnectivity networkConnectivityManager;
    private final ExternalStorage externalStorageManager;
    private final Power powerManager;

    @NonNull
    private final NetworkStateReceiver networkReceiver;
    @NonNull
    private final PowerStateReceiver powerReceiver;
    @NonNull
    private final ExternalStorageStateReceiver externalStorageReceiver;

    /**
     * Managers must exist before the receivers, since each receiver is handed its manager;
     * registration comes last, after all three are wired.
     */
    public DeviceStateManager(@NonNull final Context context) {
        this.context = context;

        this.networkConnectivityManager = new NetworkConnectivity(context);
        this.externalStorageManager = new ExternalStorage();
        this.powerManager = new Power();

        this.networkReceiver = new NetworkStateReceiver(networkConnectivityManager);
        this.powerReceiver = new PowerStateReceiver(powerManager);
        this.externalStorageReceiver = new ExternalStorageStateReceiver(externalStorageManager);

        this.registerReceivers();
    }

    public NetworkConnectivity getNetworkManager() {
        return networkConnectivityManager;
    }

    public ExternalStorage getExternalStorageManaager() {
        return externalStorageManager;
    }

    public Power getPowerManager() {
        return powerManager;
    }

    public void registerReceivers() {
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the power receiver gets the current
        // battery state right after registering.
        final IntentFilter IFPower = new IntentFilter();
        IFPower.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(powerReceiver, IFPower);

        // Both mounting and removal of external media go to the same storage receiver.
        final IntentFilter IFExternalStorage = new IntentFilter();
        IFExternalStorage.addAction(Intent.ACTION_MEDIA_MOUNTED);
        IFExternalStorage.addAction(Intent.ACTION_MEDIA_REMOVED);
        context.registerReceiver(externalStorageReceiver, IFExternalStorage);
    }

    public void unRegisterReceivers() {
        unRegisterReceiver(networkReceiver);
        unRegisterReceiver(powerReceiver);
        unRegisterReceiver(externalStorageReceiver);
    }

    /**
     * Runs on garbage collection as a fallback when unRegisterReceivers was not called; if it was,
     * the repeated unregister errors are swallowed below.
     */
    @Override
    public void finalize() {
        unRegisterReceivers();
    }

    /**
     * Unregister a receiver, logging any failure
     * @param receiver the receiver to unregister
     */
    public void unRegisterReceiver(final BroadcastReceiver receiver) {
        // Android throws IllegalArgumentException for a receiver that is not registered; catching
        // every exception lets unRegisterReceivers go on to the remaining receivers.
        try {
            context.unregisterReceiver(receiver);
        } catch (final Exception e) {
            Log.d(TAG, "unRegisterReceiver: " + e);
        }
    }
}
