/*
 * Adapts the framework's settings screen to this device by recording whether it has telephony and
 * supplying the app's REST client.
 */
package com.amazon.gallery.thor.app.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.PhotosSettingsActivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.thor.app.ThorGalleryApplication;

/**
 * The app's settings: auto-save of photos and videos, Wi-Fi only, the FreeTime profiles' auto-save
 * and the cloud storage. The mobile-data option shows on a device with telephony.
 */
public class ThorSettingsActivity extends PhotosSettingsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the inherited onCreate
        // runs.
        deviceHasWAN = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected RestClient getRestClient() {
        // Taken from the application's bean factory, so settings use the same REST client as the
        // rest of the app.
        return ThorGalleryApplication.getBean(Keys.REST_CLIENT);
    }
}
