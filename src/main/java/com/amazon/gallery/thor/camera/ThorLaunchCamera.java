/*
 * Opens the device camera app, or only logs when the device has no camera. On the first launch
 * from a bean-aware activity it fetches the feature checker and keeps it. It then picks the
 * kids-camera action or the standard still-image action, records a navigation metric and starts
 * the camera package. If no matching activity exists, it logs instead of throwing.
 */
package com.amazon.gallery.thor.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.kindle.CameraUtils;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.LaunchCamera;
import com.amazon.gallery.framework.kindle.activity.LaunchSourceMetrics;
import com.amazon.gallery.thor.app.FeatureChecker;
import com.amazon.gallery.thor.di.AppKeys;

/**
 * Launches the camera, using the kids camera action when the feature checker reports it is available.
 */
public class ThorLaunchCamera extends LaunchCamera {

    private static final String TAG = ThorLaunchCamera.class.getName();
    /**
     * Fetched lazily and then cached. If the first launching activity is not bean-aware it stays
     * null, and the standard camera action is used.
     */
    private FeatureChecker featureChecker = null;

    @Override
    public final void launchCamera(final Activity activity) {
        if (!CameraUtils.isCameraAvailable(activity)) {
            // Raises a debug assertion and also logs, so release builds still leave a trace of the
            // bad call.
            DebugAssert.assertMsg("Attempt to launch camera on device w/o one.");
            GLogger.e(TAG, "Attempt to launch camera on device w/o one.");
        } else {
            if (featureChecker == null && activity instanceof BeanAwareActivity) {
                featureChecker = ((BeanAwareActivity) activity).getApplicationBean(AppKeys.FEATURE_CHECKER);
            }
            Intent intent = new Intent();
            // Falls back to the standard still-image action whenever no checker could be obtained.
            if (featureChecker != null && featureChecker.hasKidsCamera()) {
                intent.setAction("com.amazon.camera.freetime.LAUNCH_CAMERA");
            } else {
                intent.setAction("android.media.action.STILL_IMAGE_CAMERA");
            }
            // Limits resolution to the camera package, so other camera apps are never offered.
            intent.setPackage("com.amazon.camera");
            // Stores the launch time in milliseconds under the metrics event name, so the camera
            // side can measure the transition.
            intent.putExtra(LaunchSourceMetrics.MetricsEvent.GalleryToCamera.toString(), System.currentTimeMillis());
            try {
                // The metric is recorded before startActivity, so it is counted even if the start
                // then fails.
                if (activity instanceof BeanAwareActivity) {
                    ((BeanAwareActivity) activity).getApplicationBean(Keys.NAVIGATION_METRICS).onNavigateToCamera();
                }
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                GLogger.e(TAG, "No Camera App Found On Device!");
            }
        }
    }
}
