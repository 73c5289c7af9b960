/*
 * start records the start time, tells the listener and registers this Runnable with the renderer;
 * each run updates every channel from the elapsed time and reports to the listener, and once all
 * channels are complete the tween removes itself. State changes happen under the lock, and
 * listener calls outside it.
 */
package com.amazon.photos.tween;

import android.os.SystemClock;

import com.amazon.photos.GlobalScope;

import java.util.Collections;
import java.util.List;

/**
 * Moves a set of {@link Channel}s over time and tells its listener. The renderer runs a started
 * tween once per frame until every channel reaches its end.
 */
public class Tweener implements Runnable {

    private final TweenListener listener;
    private List<Channel> channels = Collections.emptyList();
    private long startTime;
    /**
     * Volatile so that isRunning can read it without taking the lock; run checks it first, so a
     * frame after stop does nothing.
     */
    private volatile boolean running;

    public Tweener(final TweenListener listener) {
        this.listener = listener;
    }

    /**
     * @return the value a proportion (0 to 1) of the way from start to end.
     */
    public static float tweenValue(final float start, final float end, final float proportion, final TweenType type) {
        // The proportion is clamped to 0..1 first: start 1, end 0 and proportion 1.2 give 0, while
        // proportion 0.25 gives 0.75.
        final float p = Math.max(0.0f, Math.min(1.0f, proportion));
        switch (type) {
        case LINEAR:
        default:
            return start + (end - start) * p;
        }
    }

    /**
     * Starts moving the channels from their start values.
     */
    public synchronized void start(final List<Channel> channels) {
        this.channels = channels;
        // Uses the same clock that run reads, so elapsed times are consistent.
        startTime = SystemClock.uptimeMillis();
        running = true;
        listener.onBeginTween(channels);
        GlobalScope.getInstance().createRenderer().addRunnable(this);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Halts the tween where it is; the listener hears no end.
     */
    public synchronized void stop() {
        running = false;
        GlobalScope.getInstance().createRenderer().removeRunnable(this);
    }

    /**
     * Halts the tween before another one replaces it.
     */
    public void abort() {
        stop();
    }

    /**
     * Moves the channels to the current time; at the end, tells the listener and stops.
     */
    @Override
    public void run() {
        final boolean complete;
        synchronized (this) {
            if (!running) {
                return;
            }
            final long elapsed = SystemClock.uptimeMillis() - startTime;
            boolean allComplete = true;
            for (final Channel channel : channels) {
                // &= does not short-circuit, so every channel is updated each frame, even after
                // one is found incomplete.
                allComplete &= channel.update(elapsed);
            }
            complete = allComplete;
            if (complete) {
                // The lock is reentrant, so stop runs here and running is false before the
                // listener hears the last frame.
                stop();
            }
        }
        // On the final frame, onTween comes before onEndTween.
        listener.onTween(channels);
        if (complete) {
            listener.onEndTween();
        }
    }
}
