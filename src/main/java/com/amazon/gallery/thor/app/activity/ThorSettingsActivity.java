package com.amazon.gallery.thor.app.activity;

import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.PhotosSettingsActivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.thor.app.ThorGalleryApplication;

/**
 * The app's settings: auto-save of photos and videos, Wi-Fi only, the FreeTime profiles' auto-save
 * and the cloud storage.
 */
public class ThorSettingsActivity extends PhotosSettingsActivity {

    @Override
    protected RestClient getRestClient() {
        return ThorGalleryApplication.getBean(Keys.REST_CLIENT);
    }
}
