/*
 * Holds, as constants built once at class load, the launch configurations the app's screens pass
 * to the framework; the class can't be instantiated.
 */
package com.amazon.gallery.thor.app.activity;

import com.amazon.gallery.framework.kindle.activity.CollectionListActivityParams;
import com.amazon.gallery.framework.kindle.activity.GalleryActivityParams;
import com.amazon.gallery.thor.app.service.SennaBeanService;
import com.amazon.gallery.thor.app.service.WhisperUploadBeanService;
import com.amazon.gallery.thor.camera.ThorLaunchCamera;
import com.amazon.photos.R;

/**
 * The app's screens' launch configurations: this device's camera, sync and upload services and
 * settings screen.
 */
public final class ThorGalleryActivityParams {
    /**
     * ThorActionBar reads this object's launchCamera for its camera button, so the launcher and
     * header share one camera launcher.
     */
    public static final GalleryActivityParams LAUNCHER_PARAMS = new GalleryActivityParams(new ThorLaunchCamera(),
            SennaBeanService.class, WhisperUploadBeanService.class, ThorSettingsActivity.class);

    /**
     * Viewer screens reuse the launcher's configuration object itself, not a copy.
     */
    public static final GalleryActivityParams VIEW_PARAMS = LAUNCHER_PARAMS;

    /**
     * Gets a separate ThorLaunchCamera instance from the launcher's, and its services and settings
     * screen are passed in a different argument order.
     */
    public static final CollectionListActivityParams COLLECTION_LIST_PARAMS = new CollectionListActivityParams(
            R.id.camera_button, R.id.collection_list_status_bar, R.id.collection_list_frame_layout_container,
            SennaBeanService.class, ThorSettingsActivity.class, WhisperUploadBeanService.class, new ThorLaunchCamera());

    private ThorGalleryActivityParams() {
    }
}
