/*
 * Logs every broadcast it receives and asks the media-store sync provider bean to resync
 * asynchronously. The intent's action is never checked, so every intent delivered here triggers a
 * sync.
 */
package com.amazon.gallery.thor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.kindle.Keys;

public class MediaScannerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = MediaScannerBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        GLogger.i(TAG, "#onReceive(intent = %s)", intent);

        ThorGalleryApplication.getBean(Keys.MEDIA_STORE_SYNC_PROVIDER).syncMediaStoreAsync();
    }
}
