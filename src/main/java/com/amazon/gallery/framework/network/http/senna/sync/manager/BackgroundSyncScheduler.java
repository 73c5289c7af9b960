package com.amazon.gallery.framework.network.http.senna.sync.manager;

import com.amazon.gallery.foundation.utils.thread.NamedThreadFactory;
import com.amazon.gallery.framework.network.http.senna.sync.tasks.SyncTask;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler for background sync tasks. This class uses a single thread executor as the sync task queue.
 * These sync tasks are queued and run just as jobs by the thread executor.
 */
public final class BackgroundSyncScheduler extends AbstractSyncScheduler {

    /**
     * One worker with an unbounded queue, so background tasks run one at a time in submission
     * order and are never rejected.
     */
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(getClass().getSimpleName()));

    @Override
    protected final Future<?> scheduleNewTask(SyncTask task) {
        return threadPool.submit(new SelfClearingTask(task));
    }

    private final class SelfClearingTask implements Runnable {

        private final Runnable wrappedTask;

        private SelfClearingTask(Runnable wrappedTask) {
            this.wrappedTask = wrappedTask;
        }

        /**
         * cancelCurrentTask sits in finally, so it runs whether the wrapped task returns or
         * throws.
         */
        @Override
        public final void run() {
            try {
                wrappedTask.run();
            } finally {
                cancelCurrentTask();
            }
        }
    }
}
