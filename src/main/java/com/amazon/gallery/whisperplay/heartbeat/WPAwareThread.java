/*
 * A thread that repeatedly runs a body, waiting on a shared lock while disconnected and stopping
 * once its running flag is cleared. Both flags are read and written only under that lock, so the
 * owner can change them under the same lock and wake the thread with `notifyAll`.
 */
package com.amazon.gallery.whisperplay.heartbeat;

/**
 * Runs its body repeatedly while connected, waits on the state lock while
 * disconnected, and ends once it is no longer running.
 */
public class WPAwareThread extends Thread {
    private static final String TAG = WPAwareThread.class.getName();

    private final ThreadBody threadBody;
    private final Object stateLock;

    private boolean isRunning = true;
    private boolean isConnected = false;

    public WPAwareThread(final ThreadBody threadBody, final Object stateLock, final String name) {
        this.threadBody = threadBody;
        this.stateLock = stateLock;
        this.setName(name);
    }

    private boolean isConnected() {
        synchronized (stateLock) {
            return isConnected;
        }
    }

    private boolean isRunning() {
        synchronized (stateLock) {
            return isRunning;
        }
    }

    public final void setConnected(boolean connected) {
        synchronized (stateLock) {
            this.isConnected = connected;
        }
    }

    public final void setRunning(boolean running) {
        synchronized (stateLock) {
            this.isRunning = running;
        }
    }

    @Override
    public void run() {
        // The running flag is checked before each iteration; once it is cleared, the current body
        // call finishes and the loop ends.
        while (this.isRunning()) {
            synchronized (stateLock) {
                // `isConnected()` re-acquires the same monitor already held here, which is
                // allowed.
                while (!this.isConnected()) {
                    try {
                        if (!this.isRunning()) {
                            return;
                        }
                        stateLock.wait();

                        if (!this.isRunning()) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        // Interrupted: check the state again
                    }
                }
            }
            // The body runs without the lock held, and its boolean result is ignored.
            threadBody.execute();
        }
    }

    public interface ThreadBody {
        /**
         * Runs one iteration of the thread's work.
         */
        public boolean execute();
    }
}
