/*
 * Caches the external storage state string, read once at construction and again on every forwarded
 * broadcast. Availability questions are answered from the cached value rather than by asking the
 * platform each time.
 */
package com.amazon.photos.device.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

/**
 * The state of the external storage, updated by the media mounted and removed broadcasts.
 */
public class ExternalStorage implements SignalManager {

    /**
     * Volatile, so a value written on the broadcast thread is seen by readers on any other thread.
     */
    private volatile String state = Environment.getExternalStorageState();

    @Override
    public void onSignalReceived(final Context context, final Intent intent) {
        state = Environment.getExternalStorageState();
    }

    /**
     * @return whether the external storage can be read.
     */
    public boolean isExternalStorageAvailable() {
        // A read-only mount still counts as readable; any other state, such as removed, does not.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return whether the external storage can be written.
     */
    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
