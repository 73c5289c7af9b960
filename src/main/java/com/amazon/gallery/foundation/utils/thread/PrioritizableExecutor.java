/*
 * Runs tasks on a single worker thread whose priority follows the Prioritizer's focus. The
 * constructor picks 5 when the focus is FOR_SERVICES and 1 otherwise, then registers as an
 * observer. Each later notification recomputes that value and passes it to the thread factory, and
 * shutdown or shutdownNow removes the observer.
 */
package com.amazon.gallery.foundation.utils.thread;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executors that can prioritize the threads they may
 * execute utilizes the {@link Prioritizer}
 */
public class PrioritizableExecutor extends ThreadPoolExecutor implements Observer {

    private final static String TAG = PrioritizableExecutor.class.getName();

    private final PrioritizableThreadFactory threadFactory;

    public PrioritizableExecutor(long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue, String namePrefix) {
        // Core and maximum pool size are both 1, so queued tasks run one at a time.
        super(1, 1, keepAliveTime, unit, queue, new PrioritizableThreadFactory(
                namePrefix,
                Prioritizer.getInstance().getPriority() == Prioritizer.PriorityFocus.FOR_SERVICES
                        ? 5
                        : 1));

        // Kept as the concrete type because getThreadFactory returns the factory built in the
        // super call, and update needs setPriorities on it.
        threadFactory = (PrioritizableThreadFactory) getThreadFactory();
        Prioritizer.getInstance().addObserver(this);
    }

    @Override
    public void shutdown() {
        Prioritizer.getInstance().deleteObserver(this);
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        Prioritizer.getInstance().deleteObserver(this);
        return super.shutdownNow();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications arriving once shutdown has begun are ignored.
        if (isTerminating() || isTerminated() || isShutdown()) {
            return;
        }

        Prioritizer.PriorityFocus priority = (Prioritizer.PriorityFocus) data;
        boolean isNormalPriority = priority == Prioritizer.PriorityFocus.FOR_SERVICES;

        threadFactory.setPriorities(isNormalPriority ? 5 : 1);
    }


}
