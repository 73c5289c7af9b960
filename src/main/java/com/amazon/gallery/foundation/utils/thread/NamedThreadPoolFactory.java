package com.amazon.gallery.foundation.utils.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NamedThreadPoolFactory {

    /**
     *
     * @param namePrefix
     *            The prefix to append to the thread names.
     * @param keepAliveTime
     *            The length of time that the rawThread should live
     *            while idle.
     * @param unit
     *            The unit of time in which keepAliveTime is measured.
     * @param queue
     *            The task queue to store tasks awaiting execution.
     */
    public static Executor newThreadPool(String namePrefix, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue) {
        // The executor built here has exactly one thread, so tasks run one at a time in queue
        // order.
        return new PrioritizableExecutor(keepAliveTime, unit, queue, namePrefix);
    }

    public static ThreadPoolExecutor newFixedThreadPoolExecutor(int threads, String namePrefix) {
        // Core and max sizes are equal and the queue is unbounded, so the pool never grows past
        // threads. Extra tasks wait in the queue.
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(namePrefix, 4));
    }

}
