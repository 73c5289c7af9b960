/*
 * Base class of the sync steps. run skips the task, with a log line, when there is no active
 * account or when the sync type's network access is not allowed. Otherwise it holds the task's key
 * in the shared semaphore around execute. Subclasses supply the key and the work.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

/**
 * One step of a sync. It runs only with an account and a network that the sync type may use, and
 * never at the same time as another task of its key.
 */
public abstract class SyncTask implements Runnable {
    private static final String TAG = SyncTask.class.getName();

    protected final SyncTaskFactory ctx;
    /**
     * Unlike ctx this field is not final, so it can be reassigned after construction.
     */
    protected SyncType syncType;

    protected SyncTask(SyncTaskFactory ctx, SyncType syncType) {
        this.ctx = ctx;
        this.syncType = syncType;
    }

    /**
     * The key of the content the task syncs; null when it has none.
     */
    public abstract SyncKey getKey();

    protected abstract void execute() throws InterruptedException;

    @Override
    public void run() {
        if (ctx.accountAccessor.getActiveAccount() == null) {
            GLogger.i(TAG, "No account, %s is skipped", this);
            return;
        }
        // Foreground syncs ask for STATECHANGE_SYNC_FOREGROUND access and background syncs for
        // SYNC_BACKGROUND, so the same task may run on a given network in one mode and be skipped
        // in the other.
        if (!ctx.networkConnectivity.isNetworkAccessAllowed(syncType.isForeground()
                ? NetworkConnectivity.NetworkOperationType.STATECHANGE_SYNC_FOREGROUND
                : NetworkConnectivity.NetworkOperationType.SYNC_BACKGROUND)) {
            GLogger.i(TAG, "No network for %s, it is skipped", this);
            return;
        }
        SyncKey key = getKey();
        try {
            if (key != null) {
                // The acquire sits outside the inner try on purpose: if the wait is interrupted,
                // release is never called, so a key held by another task is not freed.
                ctx.syncSemaphore.acquire(key);
            }
            try {
                // The finally releases the key even when execute throws. Only InterruptedException
                // is caught below, so any other exception leaves run after the key has been
                // released.
                execute();
            } finally {
                if (key != null) {
                    ctx.syncSemaphore.release(key);
                }
            }
        } catch (InterruptedException e) {
            GLogger.i(TAG, "%s is interrupted", this);
            // Catching the exception cleared the interrupt flag; setting it again lets the thread
            // running this task still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getKey() + ", " + syncType + "]";
    }
}
