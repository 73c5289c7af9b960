package com.amazon.gallery.foundation.utils.time;

import android.os.Handler;

/**
 * Class to hold {@link Handler} and its {@link Runnable} instance.
 */
public final class Timer {

    public Runnable runnable;
    public boolean isScheduled;

    /**
     * Runnable that sets schedule as false once done
     */
    public final class TimerRunnable implements Runnable {
        private final Runnable actualRunnable;

        public TimerRunnable(Runnable picker) {
            this.actualRunnable = picker;
        }

        @Override
        public final void run() {
            actualRunnable.run();
            // The flag is cleared only after the wrapped runnable returns. If it throws,
            // isScheduled stays true.
            isScheduled = false;
        }
    }

    /**
     * Bound to the Looper of the thread that creates the Timer. Constructing it on a thread
     * without a Looper throws.
     */
    public final Handler timerHandler = new Handler();

    /**
     * Method to cancel the scheduled runnable.
     */
    public final void cancel() {
        // This only removes posts of the object currently stored in runnable.
        if (runnable != null) timerHandler.removeCallbacks(runnable);
        isScheduled = false;
    }
}
