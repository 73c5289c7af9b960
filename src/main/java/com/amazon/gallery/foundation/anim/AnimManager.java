/*
 * Keeps one shared registry of running animations and steps them from the render loop. add
 * registers an animation and requests a frame. run measures elapsed uptime, snapshots the registry
 * under the lock and updates each animation outside it. It then prunes stopped animations and
 * requests another frame if any remain. stopAllAnimations empties the registry, then stops each
 * former member. The registry is guarded by the instance lock; frameAnims is scratch space reused
 * by run.
 */
package com.amazon.gallery.foundation.anim;

import android.os.SystemClock;

import com.amazon.gallery.foundation.gfx.RenderDecision;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives all running animations. The renderer calls run() once a frame; each started animation
 * gets the time since the previous frame until it stops.
 */
public class AnimManager {
    private static final AnimManager instance = new AnimManager();

    /**
     * Guarded by this; add keeps each animation in it at most once.
     */
    private final List<AbstractAnim> anims = new ArrayList<AbstractAnim>();
    /**
     * Per-frame snapshot reused across calls so run does not allocate a new list each frame.
     */
    private final List<AbstractAnim> frameAnims = new ArrayList<AbstractAnim>();
    /**
     * Set when the single instance is built at class load, so the first run's delta spans the time
     * since then.
     */
    private long lastRunTime = SystemClock.uptimeMillis();

    public static AnimManager getInstance() {
        return instance;
    }

    /**
     * Registers a started animation; one already registered is not added twice.
     */
    public final synchronized void add(AbstractAnim anim) {
        if (!anims.contains(anim)) {
            anims.add(anim);
        }
        RenderDecision.needsRender();
    }

    /**
     * Advances every registered animation by the time since the last call and drops the stopped
     * ones. Asks for another frame while any remain.
     */
    public final void run() {
        long now = SystemClock.uptimeMillis();
        // Example: runs at 1000 ms and 1016 ms give every animation a delta of 16 ms.
        long delta = now - lastRunTime;
        lastRunTime = now;

        synchronized (this) {
            frameAnims.addAll(anims);
        }
        // Updated outside the lock, so an animation may start or stop others.
        for (AbstractAnim anim : frameAnims) {
            anim.update(delta);
        }
        frameAnims.clear();

        boolean remaining;
        synchronized (this) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // checked.
            for (int i = anims.size() - 1; i >= 0; i--) {
                if (anims.get(i).isStopped()) {
                    anims.remove(i);
                }
            }
            remaining = !anims.isEmpty();
        }
        if (remaining) {
            RenderDecision.needsRender();
        }
    }

    /**
     * Stops every registered animation, paused ones included, and forgets them.
     */
    public final void stopAllAnimations() {
        List<AbstractAnim> stopping;
        synchronized (this) {
            // Copied and cleared under the lock; stop() is then called with the manager's lock not
            // held.
            stopping = new ArrayList<AbstractAnim>(anims);
            anims.clear();
        }
        for (AbstractAnim anim : stopping) {
            if (!anim.isStopped()) {
                anim.stop();
            }
        }
    }
}
