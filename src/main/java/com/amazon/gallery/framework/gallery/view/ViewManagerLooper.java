package com.amazon.gallery.framework.gallery.view;

import android.os.SystemClock;

import com.amazon.gallery.foundation.utils.log.GLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Event loop used by ViewManager to serially handle asynchronous events.
 */
public class ViewManagerLooper extends Thread {
    private static final String TAG = ViewManagerLooper.class.getName();

    /**
     * max time to wait for current event to finish when forcing the loop to
     * stop running in millis
     */
    private static final long MAX_TASK_FINISH_WAIT_TIME = 500;

    private final Queue<Runnable> queue = new LinkedList<>();

    private final Queue<Runnable> priorityQueue = new LinkedList<>();
    /**
     * Starts paused, so regular events are dropped until unpause() is called. Priority events are
     * accepted regardless.
     */
    private boolean paused = true;

    private boolean isPolling = true;

    private final Lock queueLock = new ReentrantLock();
    /**
     * Set under the lock when a job is handed out and cleared after it runs. pause() waits on it.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private final AtomicBoolean terminated = new AtomicBoolean(false);

    private final Condition dequeued = queueLock.newCondition();
    private final Condition enqueued = queueLock.newCondition();

    public ViewManagerLooper() {
        super("ViewManagerLooper");
    }

    /**
     * Queues an event. The event is dropped if the looper is paused
     */
    public final void queueEvent(Runnable event) {
        queueEvent(event, false);
    }

    /**
     * Wrapper for queueEvent that queues a priority event, which puts it in the priority queue
     */
    public final void queuePriorityEvent(Runnable event) {
        queueEvent(event, true);
    }

    /**
     * Queues an event. Non-priority events are dropped while the looper is paused
     */
    private void queueEvent(Runnable event, boolean isPriority) {
        queueLock.lock();
        try {
            if (paused && !isPriority) {
                GLogger.w(TAG, "unable to queue event due to looper being paused");
            } else if ((isPriority && priorityQueue.offer(event))
                    || (!isPriority && queue.offer(event))) {
                enqueued.signal();
            } else {
                GLogger.w(TAG, "unable to queue event due to capacity restriction");
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Stops the event loop
     */
    public final void terminate() {
        // The flag is set first, then the interrupt wakes a waiting getNextQueueItem. join()
        // blocks until run() returns, so calling this from the looper thread itself would wait
        // forever.
        terminated.set(true);
        interrupt();

        try {
            join();
        } catch (InterruptedException e) {
            GLogger.wxf(TAG, e, "InterruptedException while terminating looper");
        }
    }

    /**
     * Pause the main loop process. Waits a limited time for the queued events to be processed.
     *
     * @param runOnPause optional runnable queued before pausing, while holding the queue lock
     *
     * @return true if operates successfully
     */
    public final boolean pause(Runnable runOnPause) {
        boolean successFulPause = true;
        try {
            // Locked before queueing so runOnPause goes in while the looper may still be unpaused.
            // The lock is reentrant, so the nested queueEvent can take it. If the looper is
            // already paused, runOnPause is dropped.
            queueLock.lock();
            queueEvent(runOnPause);
            paused = true;

            long startTime = SystemClock.uptimeMillis();
            // await releases the lock so the looper can keep working. Only the regular queue is
            // drained, within 500 ms from the start, and a timed-out await returns false. With
            // polling paused the regular queue cannot drain, so this returns only after the 500 ms
            // budget is spent.
            while (!queue.isEmpty() || isRunning.get()) {
                successFulPause = dequeued.await(MAX_TASK_FINISH_WAIT_TIME, TimeUnit.MILLISECONDS);
                if (!successFulPause || SystemClock.uptimeMillis() - startTime > MAX_TASK_FINISH_WAIT_TIME) {
                    return successFulPause;
                }
            }
        } catch (InterruptedException e) {
            GLogger.wxf(TAG, e, "InterruptedException while pausing looper");
            successFulPause = false;
        } finally {
            queueLock.unlock();
        }
        return successFulPause;
    }

    /**
     * Start the looper from the paused state.
     */
    public final void unpause() {
        queueLock.lock();
        try {
            paused = false;
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Stops handing out events from the regular queue; priority events still run
     */
    public final void pausePolling() {
        queueLock.lock();
        try {
            isPolling = false;
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Resumes handing out events from the regular queue
     */
    public final void resumePolling() {
        queueLock.lock();
        try {
            isPolling = true;
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Removes the next on the job queue and returns it
     */
    private Runnable getNextQueueItem() throws InterruptedException {
        queueLock.lockInterruptibly();
        try {
            // Priority events are served first. With polling off and only regular events waiting,
            // null is returned.
            while (!isInterrupted() && queue.isEmpty() && priorityQueue.isEmpty()) {
                enqueued.await();
            }
            if (!priorityQueue.isEmpty()) {
                isRunning.set(true);
                return priorityQueue.poll();
            } else if (isPolling && !queue.isEmpty()) {
                // Only process the queue if its polling is enabled. Shutting down polling pauses the queue.
                isRunning.set(true);
                return queue.poll();
            }
        } finally {
            queueLock.unlock();
        }
        return null;
    }

    @Override
    public void run() {
        try {
            while (!terminated.get() && !isInterrupted()) {
                Runnable job = getNextQueueItem();

                try {
                    if (job != null) {
                        job.run();
                    }

                } catch (Exception e) {
                    GLogger.ex(TAG, "ViewManagerLooper is failed.", e);
                } finally {
                    isRunning.set(false);
                }

                // Wakes pause() after each pass so it can recheck the queue.
                queueLock.lockInterruptibly();
                try {
                    dequeued.signalAll();
                } finally {
                    queueLock.unlock();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns true if current thread is {@link ViewManagerLooper}
     */
    public static boolean inLooperThread() {
        // Matches by thread name, so any thread named "ViewManagerLooper" also counts.
        return "ViewManagerLooper".equals(Thread.currentThread().getName());
    }
}
