package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

/**
 * Opens the photo editor on an image.
 */
public interface LaunchAviary {
    /**
     * @param outputFile where the edited image is written
     * @param resultCode the request code the editor's result comes back with
     */
    void launch(Activity activity, Uri imageUri, File outputFile, int resultCode);
}
