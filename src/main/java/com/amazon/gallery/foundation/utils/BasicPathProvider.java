/*
 * Builds fixed paths for camera photos, downloaded attachments and screenshots by appending a
 * subfolder name to the platform's shared public directory for DCIM, downloads or pictures.
 */
package com.amazon.gallery.foundation.utils;

import android.os.Environment;

public final class BasicPathProvider {
    public static String getCameraDirPath() {
        // The platform path has no trailing separator, so the subfolder is joined with a leading
        // slash.
        String externalStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        return externalStorageDir + "/Camera";
    }

    public static String getAttachmentsPath() {
        String downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        return downloadsDir + "/Attachments";
    }

    public static String getScreenshotsPath() {
        String externalStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        return externalStorageDir + "/Screenshots";
    }
}
