/*
 * Keeps background sync running: initialize sets an inexact repeating RTC alarm that starts the
 * given subclass right away and about every hour, and each start asks the injected SyncManager to
 * schedule a background sync and then stops the service.
 */
package com.amazon.gallery.framework.network.http.senna;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncManager;

import javax.inject.Inject;

public abstract class SennaService extends Service {

    private static final String TAG = SennaService.class.getName();
    
    // Interval of the repeating background sync
    private static final int BACKGROUND_SYNC_INTERVAL_MS = 1 * 60 * 60 * 1000; // 1hr
    
    @Inject
    public SyncManager syncManager;

    public static void initialize(Context context, Class<? extends SennaService> clazz, AlarmManager alarmManager) {
        // Kick off service that makes sure we schedule syncs
        final Intent serviceStart = new Intent(context, clazz);
        // Because the request code is always 0, repeated initialize calls match the same
        // PendingIntent, so the new alarm replaces the earlier one instead of adding another.
        final PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceStart,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Start right away and do it every hour until the alarm is cancelled.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                BACKGROUND_SYNC_INTERVAL_MS, pendingIntent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        GLogger.i(TAG, "Triggering sync at: %s", System.currentTimeMillis());
        syncManager.scheduleBackgroundSync();
        
        // The service stops only if no newer start has arrived. With START_NOT_STICKY, a killed
        // service is not recreated, and the next alarm starts it again.
        stopSelfResult(startId);
        return Service.START_NOT_STICKY;
    }
    
}
