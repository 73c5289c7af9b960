/*
 * Runs a fixed list of sync tasks one after another on the calling thread, then records cold boot
 * as done in shared preferences and calls the listener. A static flag guards the listener call, so
 * across all instances only the first one to finish reports completion.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import android.content.SharedPreferences;

import com.amazon.gallery.framework.network.http.senna.SennaSyncListener;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This task sequentially runs the given sync tasks.
 * Upon its execution completion it records the cold boot status and notifies the listener once.
 */
public class AppSyncTask extends SyncTask {

    private final List<SyncTask> tasks;
    protected final SennaSyncListener syncCallback;
    private final SharedPreferences sharedPreferences;

    /**
     * Because this flag is static, once set it stays set for every instance and every listener in
     * the process.
     */
    protected static final AtomicBoolean notified = new AtomicBoolean(false);

    public AppSyncTask(SyncTaskFactory ctx, List<SyncTask> tasksToSync, SyncType syncType,
                       SharedPreferences sharedPreferences, SennaSyncListener syncCallback) {
        super(ctx, syncType);
        this.tasks = tasksToSync;
        this.sharedPreferences = sharedPreferences;
        this.syncCallback = syncCallback;
    }

    @Override
    public final SyncKey getKey() {
        return SyncKey.APP;
    }

    @Override
    protected final void execute() throws InterruptedException {
        for (SyncTask task : tasks) {
            task.run();
        }

        // The flag is written only while it is still unset, and apply queues the write without
        // blocking this thread.
        if (!sharedPreferences.getBoolean("coldBootStatus", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("coldBootStatus", true);
            editor.apply();
        }

        // compareAndSet runs before the null check, so a run with no listener also sets the flag,
        // and later runs skip their listener.
        if (notified.compareAndSet(false, true) && syncCallback != null) {
            syncCallback.onFirstSyncCompleted();
        }
    }
}
