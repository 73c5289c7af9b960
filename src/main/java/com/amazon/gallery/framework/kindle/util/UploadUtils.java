/*
 * Builds a storage-management intent from a StorageInformationFetcher wired with the given REST
 * client, executor and connectivity.
 */
package com.amazon.gallery.framework.kindle.util;

import android.content.Intent;

import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;

public final class UploadUtils {
    public static Intent getManageStorageWebIntent(RestClient restClient, NetworkExecutor networkExecutor, NetworkConnectivity connectivity) {
        StorageInformationFetcher storageInformationFetcher = new StorageInformationFetcher();
        storageInformationFetcher.setRestClient(restClient);
        storageInformationFetcher.setNetworkExecutor(networkExecutor);
        storageInformationFetcher.setNetworkConnectivity(connectivity);
        // The callback does nothing, and the intent is read as soon as loadEndpoint returns,
        // without waiting for that callback to run.
        storageInformationFetcher.loadEndpoint(new Runnable() {
            @Override
            public void run() {}
        });
        return storageInformationFetcher.getBuyStorageIntent();
    }
}
