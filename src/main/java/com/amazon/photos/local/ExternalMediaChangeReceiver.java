package com.amazon.photos.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.launcher.CMSSync;
import com.amazon.photos.utils.ConfigDB;

/**
 * Broadcast receiver for Localfile changes (external media change) such as Photo add/delete in local
 * filesystem. Note: this receiver can receive more events than required, for example when non photo
 * files are added/deleted.
 */
public class ExternalMediaChangeReceiver extends BroadcastReceiver {
    public static final String FORCE_SYNC = "force_sync";
    private static final String TAG = "ExternalMediaChangeReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received Broadcast from Intent " + intent);

        GlobalScope globalScope = GlobalScope.getInstance();
        ConfigDB configDB = globalScope.createConfigDB();

        // Check last update timestamp
        String lastUpdateStr =
                configDB.getValue(ConfigDB.KeySet.LAST_MEDIA_CHANGE_NOTIFICATION_TIMESTAMP);
        // The stored timestamp must parse as a decimal long; Long.valueOf throws
        // NumberFormatException for any other value, including null.
        long lastUpdate = Long.valueOf(lastUpdateStr);
        long currentTime = System.currentTimeMillis();

        // Reduce events by waiting for 1 second between consecutive receptions.
        if (currentTime - lastUpdate > 1000L) {
            // The new timestamp is written before the sync starts. A broadcast during the sync
            // then falls inside the window and is dropped. For example, with the last event at
            // 10000 ms, an event at 10800 is skipped and one at 11001 is handled.
            configDB.setValue(
                    ConfigDB.KeySet.LAST_MEDIA_CHANGE_NOTIFICATION_TIMESTAMP,
                    String.valueOf(currentTime));

            // Trigger a sync of local photos with CMS.
            CMSSync.getInstance().syncAllLocalAlbums();
            // Refresh local state to show updates immediately
            refreshDeviceState();
        }

    }

    /**
     * Does nothing unless the state manager is initialized and currently showing LOCAL data.
     */
    public static void refreshDeviceState() {
        StateManager stateManager = GlobalScope.getInstance().createStateManager();
        if (stateManager.isInitialized() && stateManager.getDataSource() == DataSource.LOCAL) {
            stateManager.refreshCurrentAlbum();
            stateManager.notifyListenersOnSyncComplete();
        }
    }
}
