/*
 * Parental control checks against the device's global control settings, plus prompts that hand off
 * to the device control app's access-check screen. Each check builds a new settings provider from
 * the given activity. Launch and messaging count as blocked when a PIN is on and the matching
 * content permission is false. Social networking counts as blocked when device policy is enabled
 * and its permission value is true.
 */
package com.amazon.gallery.thor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.android.settings.GlobalControlSettingsProvider;
import com.amazon.gallery.framework.kindle.ParentalControl;

/**
 * Parental controls for Thor.
 */
public final class ThorParentalControl implements ParentalControl {

    /**
     * Permission name sent to the access check for both the gallery and the messaging library
     * prompts.
     */
    private static final String PROTECTED_SETTINGS_CONTENT_LIBRARIES = "protect.settings.content_libraries";

    @Override
    public boolean isBlocked(final Activity activity) {
        GlobalControlSettingsProvider parentalControlProvider = new GlobalControlSettingsProvider(activity);
        return parentalControlProvider.isPINOn() && !parentalControlProvider.getPermissionValue("content.gallery");
    }

    @Override
    public void promptAndFinish(final Activity activity) {
        // The prompt is started for a result and the activity finishes right away, so Photos
        // closes while the access check is shown.
        Log.i(activity.getClass().getName(), "Parental controls blocking Photos launch, prompting. Will finish.");
        activity.startActivityForResult(new Intent("com.lab126.settings.CHECK_ACCESS")
                                                    .putExtra("com.lab126.settings.PERMISSION_NAME",
                                                              PROTECTED_SETTINGS_CONTENT_LIBRARIES)
                                                    .putExtra("com.lab126.settings.PERMISSION_LIBRARY_NAME",
                                                              "content.gallery")
                                                    .setPackage("com.amazon.devicecontrol"),
                                        RequestCode.PC.ordinal());
        activity.finish();
    }

    @Override
    public boolean isSocialNetworkingBlocked(final Activity activity) {
        final GlobalControlSettingsProvider parentalControlProvider = new GlobalControlSettingsProvider(activity);
        return parentalControlProvider.isDevicePolicyEnabled() && parentalControlProvider.getPermissionValue(
                "protect.socialnetworking");
    }

    @Override
    public void promptSocialNetworkingBlocked(final Activity activity) {
        // Unlike the other prompts, this one sends no library name, only the social networking
        // permission.
        activity.startActivity(new Intent("com.lab126.settings.CHECK_ACCESS").putExtra(
                "com.lab126.settings.PERMISSION_NAME", "protect.socialnetworking").setPackage(
                "com.amazon.devicecontrol"));
    }

    @Override
    public boolean isMessagingBlocked(final Activity activity) {
        final GlobalControlSettingsProvider parentalControlProvider = new GlobalControlSettingsProvider(activity);
        return parentalControlProvider.isPINOn() && !parentalControlProvider.getPermissionValue(
                "content.messaging");
    }

    @Override
    public void promptMessagingBlocked(final Activity activity) {
        final Intent intent = new Intent("com.lab126.settings.CHECK_ACCESS");
        intent.putExtra("com.lab126.settings.PERMISSION_NAME", PROTECTED_SETTINGS_CONTENT_LIBRARIES);
        intent.putExtra("com.lab126.settings.PERMISSION_LIBRARY_NAME", "content.messaging");
        // The new-task flag is added only to this prompt.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
