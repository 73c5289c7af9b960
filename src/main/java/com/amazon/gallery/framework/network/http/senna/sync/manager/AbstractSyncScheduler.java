/*
 * Keeps the Future of the last scheduled task, and takes the scheduler's lock for every use of it,
 * so scheduling and cancelling never interleave.
 */
package com.amazon.gallery.framework.network.http.senna.sync.manager;

import com.amazon.gallery.framework.network.http.senna.sync.tasks.SyncTask;

import java.util.concurrent.Future;

/**
 * Runs sync tasks and keeps the last one scheduled, which cancelCurrentTask stops.
 */
public abstract class AbstractSyncScheduler {
    private Future<?> currentTask;

    public final synchronized void scheduleSync(SyncTask task) {
        // Replaces the reference without cancelling the earlier task, so a later cancelCurrentTask
        // reaches only the newest task.
        currentTask = scheduleNewTask(task);
    }

    /**
     * Stops the current task (interrupting it if it runs) and forgets it.
     */
    public final synchronized void cancelCurrentTask() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    protected abstract Future<?> scheduleNewTask(SyncTask task);
}
