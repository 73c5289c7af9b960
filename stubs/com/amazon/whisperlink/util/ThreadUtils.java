// Stands in for the WhisperLink SDK's thread helpers (com.amazon.whisperlink.util.ThreadUtils).
package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ThreadUtils {
    private static final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "WhisperLink worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadUtils() {
    }

    /**
     * Runs the task on a worker thread, off the caller's.
     */
    public static void runInWorker(Runnable task) {
        workers.execute(task);
    }
}
