/*
 * Immutable holder for the camera launcher and the three classes (two services and a settings
 * activity) passed to GalleryActivity's constructor.
 */
package com.amazon.gallery.framework.kindle.activity;

import com.amazon.gallery.framework.kindle.LaunchCamera;

public final class GalleryActivityParams {

    public final LaunchCamera launchCamera;
    public final Class<?> sennaViewService;
    public final Class<?> whisperUploadService;
    /**
     * GalleryActivity uses this for the settings page, the no-content overlay and
     * getSettingsIntent.
     */
    public final Class<?> settingsActivityClass;

    public GalleryActivityParams(final LaunchCamera launchCamera,
                                 final Class<?> sennaViewService,
                                 final Class<?> whisperUploadService,
                                 final Class<?> settingsActivityClass) {
        this.launchCamera = launchCamera;
        this.sennaViewService = sennaViewService;
        this.whisperUploadService = whisperUploadService;
        this.settingsActivityClass = settingsActivityClass;
    }

}
