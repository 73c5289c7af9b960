/*
 * Thread that runs a Runnable over and over, waiting intervalMs between the end of one run and the
 * start of the next. The control methods change the schedule under spinLock and call notifyAll so
 * the waiting loop in run re-checks it. RuntimeExceptions from the target are logged and polling
 * continues, while an interrupt ends the loop and the thread.
 */
package com.amazon.gallery.framework.network.http;

import android.util.Log;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.time.TimeUtils;

import java.util.concurrent.TimeUnit;

public class PollThread extends Thread {
    private static final String TAG = PollThread.class.getName();
    private TimeUtils timeUtils;
    private final Runnable pollTarget;
    private boolean forceRun;
    private long nextRunTimeMs;
    private long intervalMs;
    private PollType pollType;
    private boolean pause;
    private final Object spinLock;

    public enum PollType {
        BACKGROUND,
        FOREGROUND
    }

    public PollThread(String name, Runnable pollTarget, long interval, TimeUnit unit, PollType pollType) {
        super(name);
        this.forceRun = false;
        this.pause = false;
        this.spinLock = new Object();
        this.pollTarget = pollTarget;
        // Other units are converted with toMillis, e.g. 2 MINUTES gives 120000.
        if (unit == TimeUnit.NANOSECONDS) {
            throw new IllegalArgumentException("No support for NanoSeconds");
        }
        synchronized (this.spinLock) {
            this.pollType = pollType;
            this.intervalMs = unit.toMillis(interval);
        }
        this.timeUtils = new TimeUtils();
    }

    public void run() {
        try {
            while (!isInterrupted()) {
                try {
                    Log.v(TAG, "PollThread#run(): invoking poll runnable");
                    // Cleared before the run, so a signalForceRun that arrives during the run
                    // survives and skips the wait below.
                    this.forceRun = false;
                    this.pollTarget.run();
                } catch (RuntimeException e) {
                    GLogger.ex(TAG, "Exception uncaught in runnable, pollthread caught it instead", e);
                }
                synchronized (this.spinLock) {
                    // A paused thread blocks here until some notifyAll; signalForceRun then skips
                    // the timed wait through forceRun.
                    if (this.pause) {
                        this.spinLock.wait();
                    }
                    if (!this.forceRun) {
                        long currentTimeMs = TimeUtils.currentTimeMillis();
                        // The deadline counts from the end of the run, e.g. a run ending at 10000
                        // ms with a 60000 ms interval waits until 70000 ms.
                        this.nextRunTimeMs = this.intervalMs + currentTimeMs;
                        Log.v(TAG, "PollThread#run(): waiting until " + this.nextRunTimeMs);
                        // Loops because wait can return early; signal and signalForceRun set the
                        // deadline to 0, which ends the loop at the next check.
                        while (currentTimeMs < this.nextRunTimeMs) {
                            if (this.pause) {
                                this.spinLock.wait();
                            } else {
                                this.spinLock.wait(this.nextRunTimeMs - currentTimeMs);
                            }
                            currentTimeMs = TimeUtils.currentTimeMillis();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }

    public PollType getPollType() {
        return pollType;
    }

    /**
     * The new interval counts from the end of the next run.
     */
    public final void setPollInterval(final long interval, final TimeUnit unit, final PollType type) {
        synchronized (this.spinLock) {
            this.pollType = type;
            this.intervalMs = unit.toMillis(interval);
        }
    }

    /**
     * No run starts while paused, except a forced one.
     */
    public final void pausePolling() {
        synchronized (this.spinLock) {
            this.pause = true;
        }
    }

    /**
     * Wakes both paused waits in run; a thread woken inside the timed loop goes on waiting out the
     * remaining time.
     */
    public final void resumePolling() {
        synchronized (this.spinLock) {
            this.pause = false;
            this.spinLock.notifyAll();
        }
    }

    /**
     * Runs the target at once, or right after the run in progress, even while paused.
     */
    public final void signalForceRun() {
        synchronized (this.spinLock) {
            this.forceRun = true;
            this.nextRunTimeMs = 0;
            this.spinLock.notifyAll();
        }
    }

    /**
     * Sets the deadline to 0 and wakes the loop, so an unpaused thread waiting between runs starts
     * the next run at once.
     */
    public final void signal() {
        synchronized (this.spinLock) {
            this.nextRunTimeMs = 0;
            this.spinLock.notifyAll();
        }
    }
}
