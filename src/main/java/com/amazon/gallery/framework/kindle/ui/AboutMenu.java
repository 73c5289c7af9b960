/*
 * Static helpers that open the settings or add-photos screen for the activity class the caller
 * passes, or show the help text in a dialog.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.amazon.photos.R;

/**
 * The app's own pages that the menus and the left panel open.
 */
public final class AboutMenu {
    private AboutMenu() {
    }

    public static void launchSettingsPage(final Activity activity, final Class<?> settingsActivityClass) {
        // An explicit intent for the given class, so that class must be an activity the app
        // declares or startActivity throws.
        activity.startActivity(new Intent(activity, settingsActivityClass));
    }

    public static void launchAddPhotos(final Activity activity, final Class<?> addPhotosActivityClass) {
        activity.startActivity(new Intent(activity, addPhotosActivityClass));
    }

    public static void launchHelpPage(final Activity activity) {
        // The one button has no listener; an AlertDialog button still closes its dialog, so it
        // just dismisses.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.adrive_gallery_common_overflow_menu_help)
                .setMessage(R.string.adrive_gallery_common_help_text)
                .setPositiveButton(R.string.adrive_gallery_common_dialog_positive, null)
                .show();
    }
}
