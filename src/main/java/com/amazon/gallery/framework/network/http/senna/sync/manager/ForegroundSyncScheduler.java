/*
 * Runs foreground sync tasks on one named worker thread. Each new task first has the scheduler's
 * current task cancelled and is then queued, so an older foreground sync does not delay the one
 * the user now waits for.
 */
package com.amazon.gallery.framework.network.http.senna.sync.manager;

import com.amazon.gallery.foundation.utils.thread.NamedThreadFactory;
import com.amazon.gallery.framework.network.http.senna.sync.tasks.SyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Scheduler for foreground sync tasks: a new task stops the one before it, since the user now
 * waits for the new one.
 */
public final class ForegroundSyncScheduler extends AbstractSyncScheduler {

    /**
     * The single thread runs tasks one after another in submit order, and it is named after this
     * class's simple name.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory(getClass().getSimpleName()));

    @Override
    protected final Future<?> scheduleNewTask(SyncTask task) {
        // The cancel must come before the submit, because the single worker would otherwise finish
        // the old task before it starts this one.
        cancelCurrentTask();
        return executor.submit(task);
    }
}
