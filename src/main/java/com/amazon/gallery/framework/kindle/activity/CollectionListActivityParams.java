/*
 * Holds the resource ids, service and activity classes, and camera launcher that a collection list
 * activity is set up with, all as public mutable fields.
 */
package com.amazon.gallery.framework.kindle.activity;

import com.amazon.gallery.framework.kindle.LaunchCamera;

/**
 * CollectionList Activity's params
 */
public final class CollectionListActivityParams {
    public int camera_button;
    public int collection_list_status_bar;
    public int collection_list_frame_layout_container;
    public int chrome_cloud_device_toggle;
    public int collection_menu_sort;
    public int collection_menu_add_photos;

    public Class<?> sennaViewServiceClass;
    public Class<?> whisperUploadServiceClass;
    public Class<?> settingsActivityClass;

    public LaunchCamera launchCamera;

    /**
     * Arguments map to fields in a different order than the fields are declared: the whisper
     * upload class is the sixth argument, after the settings class.
     */
    public CollectionListActivityParams(final int camBtnId,
                                        final int statusBarId,
                                        final int frameContainerId,
                                        final Class<?> sennaSvcClass,
                                        final Class<?> settingsClass,
                                        Class<?> whisperUploadSvcClass,
                                        final LaunchCamera launchCamera) {

        this.camera_button = camBtnId;
        this.collection_list_status_bar = statusBarId;
        this.collection_list_frame_layout_container = frameContainerId;

        // Set initial value to be -1
        this.chrome_cloud_device_toggle = -1;
        // The toggle id and both menu ids have no constructor argument, so they stay at -1 until a
        // caller assigns those public fields directly.
        this.collection_menu_sort = -1;
        this.collection_menu_add_photos = -1;

        this.sennaViewServiceClass = sennaSvcClass;
        this.whisperUploadServiceClass = whisperUploadSvcClass;
        this.settingsActivityClass = settingsClass;
        this.launchCamera = launchCamera;
    }

}
