/*
 * Asks the media scanner to scan a set of paths and counts completions down from the number of
 * paths. The callback fires on the one completion that brings the count to zero.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner scan files, and calls back once all of them are scanned.
 */
public class MediaStoreScanHelper {

    public interface OnCompleteCallback {
        void onComplete();
    }

    /**
     * The number of files whose scan has not completed yet.
     */
    public int size;

    public final void scanFiles(Context context, String[] paths, final OnCompleteCallback callback) {
        // The count is set before the scan starts, so even early completions count down from the
        // full number. A new call on the same helper resets the shared count.
        size = paths.length;
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                boolean done;
                // Completions can arrive on other threads, so the decrement is done under the
                // helper's lock. The callback runs outside that lock.
                synchronized (MediaStoreScanHelper.this) {
                    done = --size == 0;
                }
                if (done) {
                    callback.onComplete();
                }
            }
        });
    }
}
