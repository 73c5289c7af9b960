/*
 * Replaces MediaScannerConnection.scanFile in tests that list this class among their shadows, and
 * never touches the media store.
 */
package com.amazon.gallery.thor.app.actions;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of the media scanner that reports each file as scanned at once (Robolectric's own
 * never calls back); the tests add the files' rows to the media store themselves.
 */
@Implements(MediaScannerConnection.class)
public class ScanningMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            // Each path gets one callback, in order, on the calling thread, with a null Uri. A
            // null listener makes the call do nothing.
            if (callback != null) {
                callback.onScanCompleted(path, null);
            }
        }
    }
}
