package com.amazon.gallery.foundation.utils.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

/**
 * A down chain service will need to inherit from this class
 * If the device is currently charging, or needs to listen to the network connectivity,
 * and will take appropriate action based on status
 */

public abstract class DeviceAwareService extends Service {
    private BroadcastReceiver mPowerConnectionReceiver;
    private BroadcastReceiver mNetworkConnectionReceiver;

    /**
     * On Create to register the power and network receivers
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Register the power connectivity receiver
        if (mPowerConnectionReceiver == null) {
            // Receivers registered without a Handler run on the main thread, so the abstract
            // callbacks must not block.
            mPowerConnectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                        onPowerConnected();
                    } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                        onPowerDisconnected();
                    }
                }
            };
        }
        // Registration happens on every onCreate, so onDestroy can always unregister both
        // receivers. Power broadcasts only report changes, so the current state is read below.
        registerReceiver(mPowerConnectionReceiver, PowerConnectionReceiver.getIntentFilter());

        // Initialize the power connectivity upon start
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A null receiver registers nothing and just returns the sticky battery intent. If none
        // exists yet, neither power callback runs at startup.
        if (batteryIntent != null) {
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // Only AC and USB count as connected. Any other value, including the -1 used when the
            // extra is missing, calls onPowerDisconnected.
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                onPowerConnected();
            } else {
                onPowerDisconnected();
            }
        }

        // Register the network connectivity receiver
        if (mNetworkConnectionReceiver == null) {
            mNetworkConnectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        // A broadcast without this extra counts as connected.
                        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                            onNetworkConnected();
                        } else {
                            onNetworkDisconnected();
                        }
                    }
                }
            };
        }
        registerReceiver(mNetworkConnectionReceiver, NetworkConnectionReceiver.getIntentFilter());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * On Destroy to unregister the power and network receivers
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        unregisterReceiver(mPowerConnectionReceiver);
        unregisterReceiver(mNetworkConnectionReceiver);
    }

    /**
     * Abstract method for child class to implement
     * on how to start the service when power disconnects
     */
    protected abstract void onPowerDisconnected();

    /**
     * Abstract method for child class to implement
     * on how to start the service when power is connected
     */
    protected abstract void onPowerConnected();

    /**
     * Abstract method for child class to implement
     * on how to start the service when network disconnects
     */
    protected abstract void onNetworkDisconnected();

    /**
     * Abstract method for child class to implement
     * on how to start the service when network is connected
     */
    protected abstract void onNetworkConnected();
}
