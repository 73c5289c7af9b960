/*
 * Offers a camera launch from a gallery view and passes the stored activity to the LaunchCamera
 * helper.
 */
package com.amazon.gallery.thor.app.actions;

import android.app.Activity;

import com.amazon.gallery.framework.gallery.actions.ViewDescriptorAction;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.kindle.CameraUtils;
import com.amazon.gallery.framework.kindle.LaunchCamera;
import com.amazon.gallery.framework.model.media.MediaItem;

public class LaunchCameraAction implements ViewDescriptorAction {
    private final Activity activity;
    private final LaunchCamera cameraLauncher;

    public LaunchCameraAction(Activity activity, LaunchCamera cameraLauncher) {
        this.activity = activity;
        this.cameraLauncher = cameraLauncher;
    }

    public final boolean canExecute(ViewDescriptor descriptor, MediaItem mediaItem) {
        // Applies only when no media item is targeted, and only if CameraUtils reports a camera
        // for this activity.
        return mediaItem == null && CameraUtils.isCameraAvailable(this.activity);
    }

    public final void executeViewDescriptor(ViewDescriptor descriptor, MediaItem mediaItem) {
        // Ignores both arguments, and camera availability is checked only in canExecute, not here.
        this.cameraLauncher.launchCamera(this.activity);
    }
}
