/*
 * Setup is by setters: the REST client, executor and connectivity must be set before a fetch,
 * while the listener and post-fetch runnable are optional. fetchStorageInformation runs the
 * storage call on the executor's background path; on success it refreshes the cached endpoint,
 * reports the figures and, when the endpoint is known, the buy-storage intent. The endpoint is
 * volatile because the result handler writes it while getBuyStorageIntent can read it from another
 * thread.
 */
package com.amazon.gallery.framework.kindle.util;

import android.content.Intent;
import android.net.Uri;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.adrive.operations.StorageInformation;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.account.Endpoint;

/**
 * Fetches the customer's cloud storage figures in the background and hands them, and the intent
 * of the service's storage page, to its listener; the post-fetch runnable runs after either
 * outcome.
 */
public class StorageInformationFetcher {
    private static final String TAG = StorageInformationFetcher.class.getName();
    private RestClient restClient;
    private NetworkExecutor networkExecutor;
    private NetworkConnectivity networkConnectivity;
    private StorageInformationLoadedListener listener;
    private Runnable postFetchRunnable;
    private volatile Endpoint endpoint;

    public final void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public final void setNetworkExecutor(NetworkExecutor networkExecutor) {
        this.networkExecutor = networkExecutor;
    }

    public final void setNetworkConnectivity(NetworkConnectivity networkConnectivity) {
        this.networkConnectivity = networkConnectivity;
    }

    public final void setStorageInformationLoadedListener(StorageInformationLoadedListener listener) {
        this.listener = listener;
    }

    public final void setPostFetchRunnable(Runnable postFetchRunnable) {
        this.postFetchRunnable = postFetchRunnable;
    }

    /**
     * Takes the endpoint found before; none is looked up here, so the runnable runs at once.
     */
    public final void loadEndpoint(Runnable runnable) {
        // Needs restClient set; if nothing was cached the endpoint is null and getBuyStorageIntent
        // returns null.
        endpoint = restClient.getEndpointManager().getCachedEndpoint();
        runnable.run();
    }

    /**
     * The service's storage page, or null while the endpoint is unknown.
     */
    public final Intent getBuyStorageIntent() {
        final Endpoint known = endpoint;
        // The word storage is appended straight to the endpoint string with no separator added, so
        // that string must already end with one to form a path.
        return known == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(known.getEndpoint() + "storage"));
    }

    public final void fetchStorageInformation() {
        // Offline, nothing is requested and neither the listener nor the post-fetch runnable is
        // called.
        if (!networkConnectivity.isNetworkConnected()) {
            return;
        }
        // Fields are copied now, so setter calls during a fetch don't change where its result
        // goes.
        final RestClient client = restClient;
        final StorageInformationLoadedListener loadedListener = listener;
        final Runnable after = postFetchRunnable;
        networkExecutor.executeBackground(client.getUserStorageInformation(), new NetworkExecutor.ResultHandler<StorageInformation>() {
            @Override
            public void onSuccess(StorageInformation result) {
                // Read from the endpoint manager again before the intent is built, so an endpoint
                // cached since loadEndpoint is used.
                endpoint = client.getEndpointManager().getCachedEndpoint();
                if (loadedListener != null) {
                    loadedListener.onStorageInformationLoaded(result);
                    final Intent buyStorageIntent = getBuyStorageIntent();
                    // The listener gets the figures even when no endpoint is known; only the
                    // intent is skipped.
                    if (buyStorageIntent != null) {
                        loadedListener.onSetBuyStorageInformation(buyStorageIntent);
                    }
                }
                if (after != null) {
                    after.run();
                }
            }

            @Override
            public void onFailure(TerminalException e) {
                // On failure the listener hears nothing; only the post-fetch runnable runs.
                GLogger.w(TAG, "Can't fetch the storage information: %s", e.getMessage());
                if (after != null) {
                    after.run();
                }
            }
        });
    }
}
