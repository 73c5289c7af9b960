/*
 * Runs a polling task on its own thread, repeatedly invoking the target and then sleeping for a
 * configurable interval. The interval, poll type and next deadline are shared under one monitor,
 * so other threads can change the interval or cut a wait short with signal(). Interrupting the
 * thread ends the loop.
 */
package com.amazon.photos.service;

import com.amazon.photos.Log;

import java.util.concurrent.TimeUnit;

class PollThread extends Thread
{
    private static final String TAG = "PollThread";

    private final Runnable pollTarget;
    private final Object spinLock = new Object();

    private PollType pollType;
    private long intervalMs;
    /**
     * Absolute wall-clock deadline for the next poll, set by run() after each poll and zeroed by
     * signal().
     */
    private long nextRunTimeMs;

    public PollThread(final String name, final Runnable target, final long interval, final TimeUnit unit, final PollType type)
    {
        super(name);
        pollTarget = target;
        setPollInterval(interval, unit, type);
    }

    public PollType getPollType()
    {
        return pollType;
    }

    public void setPollInterval(final long interval, final TimeUnit unit, final PollType type)
    {
        synchronized (spinLock)
        {
            pollType = type;
            // A new interval only takes effect when run() computes the next deadline, not for a
            // wait already under way.
            intervalMs = unit.toMillis(interval);
        }
    }

    @Override
    public void run()
    {
        try
        {
            while(!isInterrupted())
            {
                try
                {
                    Log.v(TAG, "PollThread#run(): invoking poll runnable");
                    pollTarget.run();
                }
                catch (final RuntimeException e)
                {
                    // Swallow the exception so the poll loop keeps running
                }

                synchronized (spinLock)
                {
                    long curTime = System.currentTimeMillis();
                    nextRunTimeMs = curTime + intervalMs;
                    Log.v(TAG, "PollThread#run(): waiting until %s", nextRunTimeMs);

                    // Wait out the interval; signal() ends the wait early by resetting nextRunTimeMs
                    while(curTime < nextRunTimeMs)
                    {
                        // Rechecks the deadline after each wakeup, since waits can end early; the
                        // loop guard keeps the argument positive, so wait(0), which never times
                        // out, is never called.
                        spinLock.wait(nextRunTimeMs - curTime);
                        curTime = System.currentTimeMillis();
                    }
                }
            }
        }
        catch (final InterruptedException e)
        {
            // Break out of the poll loop and stop this thread
        }
    }

    public void signal()
    {
        synchronized (spinLock)
        {
            // Zero is below any current time, so the waiting loop exits and the next poll runs at
            // once.
            nextRunTimeMs = 0;
            spinLock.notifyAll();
        }

    }

    public enum PollType
    {
        BACKGROUND,
        FOREGROUND;
    }
}
