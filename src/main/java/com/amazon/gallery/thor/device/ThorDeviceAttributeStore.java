/*
 * Supplies device details. It fetches the device name from the signed-in account's customer
 * attributes and caches it in memory. It keeps a device id in shared preferences and returns the
 * build serial and a fixed device type. clearCachedDeviceInformation drops both the cached name
 * and the stored id. After that, the next name lookup fetches again, and getCachedDeviceId returns
 * null until storeDeviceId runs.
 */
package com.amazon.gallery.thor.device;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.http.rest.account.UserManager;
import com.amazon.gallery.framework.network.upload.DeviceAttributeStore;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.photos.R;

import java.util.concurrent.ExecutionException;

/**
 * Used to read information in relation to this device.
 */
public class ThorDeviceAttributeStore implements DeviceAttributeStore {

    private static final String TAG = ThorDeviceAttributeStore.class.getName();

    private static final String SHARED_PREFS_NAME = "galleryKindleSharedPrefs";
    private static final String PREF_DEVICE_ID = "sennaDeviceIdKey";

    private final Context appContext;

    /**
     * In-memory cache of the device name; null means not yet fetched, cleared, or the last fetch
     * failed. It is not persisted.
     */
    private String deviceName = null;

    public ThorDeviceAttributeStore(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * @return device name of the signed in account's device, or null without an account.
     */
    public String getDeviceName() {
        final UserManager userManager = ThorGalleryApplication.getBean(Keys.USER_MANAGER);

        // The account check comes before the cache, so without an account this returns null even
        // if a name is cached.
        if (userManager == null || userManager.getAccount() == null) {
            return null;
        }

        if (deviceName != null) {
            return deviceName;
        }

        // Requests the device-name property for the signed-in account, with no options and no
        // callback.
        final MAPFuture<Bundle> future = CustomerAttributeStore.getInstance(appContext).getAttribute(userManager.getAccount(),
                "com.amazon.dcp.sso.property.devicename", null, null);
        Bundle result = null;
        try {
            // get() blocks the calling thread until the attribute lookup completes or fails.
            result = future.get();
            deviceName = CustomerAttributeStore.getValueOrAttributeDefault(result);
            return deviceName;
        } catch (final MAPCallbackErrorException e) {
            GLogger.e(TAG, "Error calling MAPAttirbuteStore:  " + e.getMessage(), e);
        } catch (final InterruptedException e) {
            GLogger.e(TAG, "Error calling MAPAttirbuteStore:  " + e.getMessage(), e);
        } catch (final ExecutionException e) {
            GLogger.e(TAG, "Error calling MAPAttirbuteStore:  " + e.getMessage(), e);
        }
        // Reached only after a caught error; the cache was null on entry, so this returns null.
        return deviceName;
    }

    /**
     * Clear cached data in this model
     */
    public void clearCachedDeviceInformation() {
        deviceName = null;
        // Mode 0 is private mode. apply() writes in the background, and later reads in this
        // process already see the removal.
        appContext.getSharedPreferences(SHARED_PREFS_NAME, 0)
                .edit().remove(PREF_DEVICE_ID).apply();
    }

    /**
     * Returns the default device name for this product.
     */
    public String getDefaultDeviceName() {
        return appContext.getString(R.string.adrive_gallery_common_cloud_camera_album_name);
    }

    /**
     * Returns the cached device id
     */
    public String getCachedDeviceId() {
        // Null if no id has been stored, or if it was cleared since the last store.
        return appContext.getSharedPreferences(SHARED_PREFS_NAME, 0).getString(PREF_DEVICE_ID, null);
    }

    /**
     * Stores the passed device id to some persistent storage.
     * {@link #getCachedDeviceId()} should return the value passed.
     */
    public void storeDeviceId(String deviceId) {
        appContext.getSharedPreferences(SHARED_PREFS_NAME, 0)
                .edit().putString(PREF_DEVICE_ID, deviceId).apply();
    }


    public String getDeviceSerialNumber() {
        return android.os.Build.SERIAL;
    }

    public String getDeviceType() {
        // Other products only produce a warning in the log; the returned value does not change.
        if (!"KINDLE".equals(Build.PRODUCT)) {
            GLogger.w(TAG, "getDeviceType()... returning:" + Build.PRODUCT);
        }

        // The device type is always reported as "KINDLE", whatever the product is.
        return "KINDLE";
    }
}
