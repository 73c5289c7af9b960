/*
 * Callback interface with two notifications: one hands over an Intent, the other the loaded
 * StorageInformation; this code sets no order between them.
 */
package com.amazon.gallery.framework.kindle.util;

import android.content.Intent;

import com.amazon.gallery.framework.network.http.adrive.operations.StorageInformation;

/**
 * Told the customer's cloud storage, and the intent of the page that sells more.
 */
public interface StorageInformationLoadedListener {
    void onSetBuyStorageInformation(Intent intent);

    void onStorageInformationLoaded(StorageInformation storageInformation);
}
