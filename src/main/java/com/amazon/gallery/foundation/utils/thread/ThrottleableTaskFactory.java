package com.amazon.gallery.foundation.utils.thread;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each factory has its own counter, so only tasks from the same factory supersede each other.
 */
public class ThrottleableTaskFactory {

    public static final String TAG = ThrottleableTaskFactory.class.getName();

    /**
     * Keeps track of the task last submitted. This can be used to throttle tasks submitted more frequently.
     */
    private final AtomicInteger lastTaskTime = new AtomicInteger(0);

    private final class ThrottleableTask implements Runnable {
        private final int taskTime;
        private final Runnable delegate;

        private ThrottleableTask(Runnable delegate) {
            // The stamp is taken at creation, not at run. For example, if A gets 1 and B gets 2, A
            // is skipped and B runs. Equality still holds if the counter wraps past
            // Integer.MAX_VALUE.
            taskTime = lastTaskTime.incrementAndGet();
            this.delegate = delegate;
        }

        @Override
        public final void run() {
            final int lastTaskTimeValue = lastTaskTime.get();
            // Only the most recently created task runs; older ones are skipped
            if (taskTime == lastTaskTimeValue) {
                delegate.run();
            }
        }
    }

    /**
     * Wraps a task so that it only runs if no newer task has been created by this factory since.
     * @param task
     *            Task to wrap.
     */
    public final Runnable createThrottleableTask(final Runnable task) {
        return new ThrottleableTask(task);
    }
}
