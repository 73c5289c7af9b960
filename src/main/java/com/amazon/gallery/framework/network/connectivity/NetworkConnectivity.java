/*
 * Wraps the system ConnectivityManager and reads the active network afresh on every status query,
 * caching nothing. The status (NONE, WAN or WIFI) gates operation types in isNetworkAccessAllowed
 * and decides the offline prompt. onSignalReceived, the SignalManager entry point, sends the
 * current status to the listeners registered through the add and remove methods. A separate
 * error-limit flag is stored for other code to set and read.
 */
package com.amazon.gallery.framework.network.connectivity;

import android.amazon.dialog.AmazonNoWifiDialog;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.photos.device.managers.SignalManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Vector;

/**
 * Reports the active network as NONE, WAN or WIFI and forwards connectivity signals to registered
 * listeners.
 */
public class NetworkConnectivity implements SignalManager {

    private final ConnectivityManager connectivityManager;

    /**
     * Only stored and returned here; isNetworkAccessAllowed does not read it.
     */
    private boolean errorCountExceeded = false;

    /**
     * Vector synchronizes each add, remove, clear and toArray, so listeners can be changed from
     * any thread.
     */
    private Vector<OnConnectivityChanged> onConnectivityChangedListeners = new Vector<OnConnectivityChanged>();

    public NetworkConnectivity(Context context) {
        // Resolved once; every later status check asks this manager for the current active
        // network.
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The flag is read and written only under the instance lock, so a value set on one thread is
     * seen by others.
     */
    public synchronized void updateErrorCount(boolean errorCountExceeded) {
        this.errorCountExceeded = errorCountExceeded;
    }

    public synchronized boolean hasExceededErrorLimit() {
        return errorCountExceeded;
    }

    /*
     * Note: only handles Network access allowed, metered charges may apply depending on network attached to.  Caller must
     * ensure handling of this otherwise.
     */
    public boolean isNetworkAccessAllowed(NetworkOperationType networkOperationType) {
        boolean isAllowed;
        // Only the network type is checked here. Metered charges on WAN are left to the caller.
        switch (networkOperationType) {
        case PREFETCH_BACKGROUND:
        case CMS:
        case POLLING_SYNC_FOREGROUND:
        case WIFI_ONLY_UPLOAD:
            // These operations need Wi-Fi; a mobile connection refuses them.
            isAllowed = getConnectionStatus() == ConnectionStatus.WIFI;
            break;
        case STATECHANGE_SYNC_FOREGROUND:
        case DOWNLOAD_FOREGROUND:
        case MOBILE_UPLOAD:
            // Any connected network, Wi-Fi or mobile, is enough.
            isAllowed = isNetworkConnected();
            break;
        case SYNC_BACKGROUND:
            // Read separately from the status check below, so the two reads can see different
            // networks if connectivity changes in between.
            NetworkInfo info = getActiveNetworkInfo();
            // Background sync also needs the active network not to report a BLOCKED detailed
            // state.
            isAllowed = isNetworkConnected() && info != null && info.getDetailedState() != NetworkInfo.DetailedState.BLOCKED;
            break;
        // Any type without a case, PREFETCH_FOREGROUND included, is refused.
        default:
            isAllowed = false;
        }

        return isAllowed;
    }

    public boolean isNetworkConnected() {
        return getConnectionStatus() != ConnectionStatus.NONE;
    }

    /**
     * Remove all previously registered OnNetworkChangedListeners
     */
    public void clearOnNetworkChangedListeners() {
        // A dispatch already running is not affected, since onSignalReceived iterates over its own
        // copy.
        onConnectivityChangedListeners.clear();
    }

    /**
     * Add OnNetworkChangedListener; Notified when network status changes (i.e. changed from NONE to WIFI)
     */
    public void addOnConnectivityChangedListener(OnConnectivityChanged onConnectivityChangedListener) {
        // A listener added twice is notified twice per signal; remove takes out one occurrence at
        // a time.
        onConnectivityChangedListeners.add(onConnectivityChangedListener);
    }

    public void removeOnConnectivityChangedListener(OnConnectivityChanged onConnectivityChangedListener) {
        onConnectivityChangedListeners.remove(onConnectivityChangedListener);
    }

    @Override
    public void onSignalReceived(Context context, Intent intent) {
        // Dispatch runs over a copy, so a listener can add or remove listeners from inside its
        // callback.
        OnConnectivityChanged[] onConnectivityChangeListeners = onConnectivityChangedListeners.toArray(new OnConnectivityChanged[onConnectivityChangedListeners.size()]);
        for (OnConnectivityChanged listener : onConnectivityChangeListeners) {
            // The status is read again for each listener, so if the network changes during
            // dispatch, listeners can be told different values.
            listener.onNetworkConnectionStatusChanged(getConnectionStatus());
        }
    }

    public interface OnConnectivityChanged {
        void onNetworkConnectionStatusChanged(ConnectionStatus status);
    }

    public ConnectionStatus getConnectionStatus() {
        return getActiveNetworkStatus();
    }

    /**
     * Returns true when the dialog was shown. With requiresWifi, a mobile connection counts as
     * offline. It shows a dialog, so call it on the activity's UI thread.
     */
    public boolean promptIfOffline(Context context, boolean requiresWifi) {
        boolean isOffline;
        ConnectionStatus networkStatus = getConnectionStatus();
        // Example: with requiresWifi true and status WAN, isOffline is true and the dialog shows;
        // with requiresWifi false, WAN gives false and shows nothing.
        isOffline = (networkStatus == ConnectionStatus.NONE) || (requiresWifi && networkStatus != ConnectionStatus.WIFI);
        if (isOffline) {
            createNoWifiAlertDialog(context).show();
        }

        return isOffline;
    }

    public boolean promptIfOffline(Context context) {
        // Any connection counts as online here, mobile included.
        return promptIfOffline(context, false);
    }

    /**
     * Protected so a subclass can supply a different dialog; promptIfOffline shows whatever this
     * returns.
     */
    protected AlertDialog createNoWifiAlertDialog(Context context) {
        return new AmazonNoWifiDialog(context);
    }

    /**
     * Null when there is no active network.
     */
    @CheckForNull
    private NetworkInfo getActiveNetworkInfo() {
        return connectivityManager.getActiveNetworkInfo();
    }

    private ConnectionStatus getActiveNetworkStatus() {
        // Example: a connected Wi-Fi network gives WIFI, a connected mobile network gives WAN, and
        // an active network that is not connected gives NONE.
        NetworkInfo info = getActiveNetworkInfo();
        // A connected network that is neither Wi-Fi nor mobile is reported as NONE, the same as
        // having no connection.
        return info != null && info.isConnected() ? info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionStatus.WIFI : info.getType() == ConnectivityManager.TYPE_MOBILE ? ConnectionStatus.WAN : ConnectionStatus.NONE : ConnectionStatus.NONE;
    }

    public enum NetworkOperationType {
        CMS, PREFETCH_BACKGROUND, PREFETCH_FOREGROUND, DOWNLOAD_FOREGROUND, SYNC_BACKGROUND, STATECHANGE_SYNC_FOREGROUND, POLLING_SYNC_FOREGROUND, WIFI_ONLY_UPLOAD, MOBILE_UPLOAD;
    }

    public enum ConnectionStatus {
        NONE, WAN, WIFI;
    }
}
