/*
 * Handles two FreeTime broadcasts in a bean-aware application. A camera action starts the upload
 * service with a new sync version, starts an asynchronous FreeTime sync with the same version, and
 * records in the default shared preferences that new content exists. A new-content query returns
 * that stored flag in the result extras and clears it once it has been reported.
 */
package com.amazon.gallery.thor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.amazon.gallery.foundation.utils.di.BeanAwareApplication;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.thor.app.service.WhisperUploadBeanService;
import com.amazon.gallery.thor.di.AppKeys;

public class FreeTimeActionReceiver extends BroadcastReceiver {
    private static final String TAG = FreeTimeActionReceiver.class.getName();
    /**
     * A process-wide counter that goes up by one for each camera broadcast. It starts at zero, so
     * the first sync gets version 1, and it starts over whenever the process restarts.
     */
    private static int syncVersion = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a bean factory the FreeTime bean cannot be reached, so the broadcast is only
        // logged as an error.
        if (context.getApplicationContext() instanceof BeanAwareApplication) {
            GLogger.i(TAG, "Received broadcast for action %s", intent.getAction());
            BeanAwareApplication appContext = (BeanAwareApplication) context.getApplicationContext();
            if ("com.amazon.photos.FreeTimeCamera".equals(intent.getAction())) {
                syncVersion++;
                Intent freeTimeIntent = new Intent(context, WhisperUploadBeanService.class);
                freeTimeIntent.putExtra("foreground", syncVersion);
                context.startService(freeTimeIntent);
                appContext.getBeanFactory().getBean(AppKeys.THOR_FREE_TIME).syncFreeTimeAsynchronously(syncVersion);
                saveFreeTimeCameraAction(context, true);
            } else if ("com.amazon.photos.HasNewFreeTimeContent".equals(intent.getAction())) {
                boolean hasFreeTimeAction = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.amazon.photos.HasNewFreeTimeContent", false);
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.amazon.photos.HasNewFreeTimeContent", hasFreeTimeAction);
                // The result extras let the sender of an ordered broadcast read the flag. The flag
                // is read before it is reset, so a pending true value is returned once before it
                // is cleared.
                setResultExtras(bundle);
                if (hasFreeTimeAction) {
                    saveFreeTimeCameraAction(context, false);
                }
            }
        } else {
            GLogger.e(TAG, "My context is not aware of beans.");
        }
    }

    private static void saveFreeTimeCameraAction(Context context, boolean hasNewContent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.amazon.photos.HasNewFreeTimeContent", hasNewContent).apply();
    }
}
