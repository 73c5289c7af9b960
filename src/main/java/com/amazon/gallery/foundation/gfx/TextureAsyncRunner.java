/*
 * Queues texture decode jobs and runs them on worker threads made by a GLThreadFactory, so each
 * job runs with a GL10 handle. addJob records each job in the jobs map under its key (resource
 * key, width, height) and puts it on a priority queue where main jobs come before preload jobs and
 * older jobs before newer ones. A later request for the same key either attaches its callbacks to
 * the live job, or bails that job and enqueues a replacement. Workers take from the queue until
 * stopped or interrupted and keep a running average of decode time. start and stop must alternate,
 * and the priority of the worker threads follows the Prioritizer this class observes.
 */
package com.amazon.gallery.foundation.gfx;

import android.os.SystemClock;

import com.amazon.gallery.foundation.debug.TextureCallbackDebugInfo;
import com.amazon.gallery.foundation.debug.TextureCallbackDebugger;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.thread.Prioritizer;

import java.util.Comparator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

public class TextureAsyncRunner implements Observer {
    private static final String TAG = TextureAsyncRunner.class.getName();
    /**
     * The latest job for each key. When addJob replaces an entry or removeJob removes one, the old
     * job is bailed but not pulled from the queue, so the queue can still hold it.
     */
    private final Map<TextureHashKey, TextureAsyncJob> jobs = new ConcurrentHashMap<>(64, 0.7f, 2);
    /**
     * The seven-argument addJob reads this to choose the preload flag; a key that is absent here
     * gives a main job.
     */
    final Map<TextureHashKey, Boolean> networkRequests = new ConcurrentHashMap<>(64, 0.7f, 2);
    // The callbacks each pending refetch in networkRequests will notify.
    final Map<TextureHashKey, Set<TextureReadyCallback>> networkCallbacks = new ConcurrentHashMap<>(64, 0.7f, 2);
    // Comparative method to sort jobs by main vs preload and creation time.
    Comparator<TextureAsyncJob> queueComp = new Comparator() {
        @Override
        public final int compare(Object first, Object second) {
            TextureAsyncJob lhs = (TextureAsyncJob) first;
            TextureAsyncJob rhs = (TextureAsyncJob) second;
            // Main jobs sort first: if lhs is a preload and rhs is not, the result is 1 and lhs
            // goes after rhs. When the flags are equal, creation time decides, oldest first.
            int diff = (lhs.preload ? 1 : 0) - (!rhs.preload ? 0 : 1);
            return diff == 0 ? lhs.creationTime - rhs.creationTime : diff;
        }
    };
    /**
     * 64 is only the initial capacity; PriorityBlockingQueue is unbounded, so add never blocks and
     * take waits until a job arrives.
     */
    private BlockingQueue<TextureAsyncJob> queue = new PriorityBlockingQueue(64, queueComp);
    /**
     * Workers skip preload jobs created before this value, and addJob replaces them; at 0 it only
     * drops preloads whose creationTime is negative.
     */
    private int skipPreloadsBefore = 0;
    /**
     * True means stopped. It starts true so the first start succeeds; start and stop each flip it
     * once and throw when it already holds the state they want.
     */
    private final AtomicBoolean stop = new AtomicBoolean(true);
    private SimpleFixedThreadPool decoder = null;
    /**
     * Exponential moving average of the run times of jobs that were not bailed, in milliseconds.
     * Workers write it and other threads read it, hence volatile.
     */
    private volatile int averageDecodeMillis = 25;

    public final void start(final GLThreadFactory factory) {
        if (stop.compareAndSet(true, false)) {
            // The pool is built only when none exists, and stop discards it, so each start after a
            // stop builds a fresh pool and adds this observer again, which java.util.Observable
            // ignores when it is already present.
            if (this.decoder == null) {
                this.decoder = new SimpleFixedThreadPool() {
                    @Override
                    protected final Thread newThread() {
                        return factory.newThread(new WorkerThread());
                    }
                };
                this.decoder.start();

                // Listen for decode thread starvation:
                Prioritizer.getInstance().addObserver(this);
            }
            // Applies the current priority focus at once instead of waiting for the next
            // notification.
            update(null, Prioritizer.getInstance().getPriority());
            return;
        }
        throw new IllegalStateException("Can't start " + TextureAsyncRunner.class.getSimpleName() + " w/o stopping it " +
                "first");
    }

    public final void addJob(TextureSource textureSource, TextureResource textureResource,
                             TextureLibrary textureLibrary, int width, int height, TextureJobPriorityInterface priority,
                             Set<TextureReadyCallback> textureReadyCallbacks) {
        TextureHashKey key = new TextureHashKey(textureResource.getTextureKey(), width, height);
        addJob(textureSource, textureResource, textureLibrary, width, height, priority, textureReadyCallbacks, this.networkRequests.containsKey(key) ? this.networkRequests.get(key).booleanValue() : false);
    }

    public final void addJob(TextureSource textureSource, TextureResource textureResource,
                             TextureLibrary textureLibrary, int width, int height, TextureJobPriorityInterface priority,
                             Set<TextureReadyCallback> textureReadyCallbacks, boolean preload) {
        TextureHashKey key = new TextureHashKey(textureResource.getTextureKey(), width, height);
        TextureAsyncJob job = this.jobs.get(key);
        if (job != null && !job.isBailed()) {
            // && binds tighter than ||, so the live job is reused if it is a main job, or if both
            // are preloads and it is not stale. A main request for a key held by a preload job
            // fails both tests, so the preload is bailed and replaced by a main job, which sorts
            // ahead of it.
            if (preload && job.preload && job.creationTime >= this.skipPreloadsBefore || !job.preload) {
                job.attachCallback(textureReadyCallbacks);
                TextureCallbackDebugger.notifyListeners(textureReadyCallbacks, TextureCallbackDebugInfo.ATTACH_LISTENERS);
                return;
            }
            job.setBail();
        }
        // Reached when there is no job, when the existing job was already bailed, or when it was
        // just bailed above.
        TextureAsyncJob newJob = new TextureAsyncJob(this, key, textureSource, textureResource, textureLibrary, width, height, priority, preload, textureReadyCallbacks);
        this.jobs.put(key, newJob);
        this.queue.add(newJob);
        TextureCallbackDebugger.notifyListeners(textureReadyCallbacks, TextureCallbackDebugInfo.ASYNC_LOADING_JOB_ADDED);
    }

    public final void removeJob(TextureHashKey textureHashKey, boolean preload) {
        TextureAsyncJob job = this.jobs.get(textureHashKey);
        // Only a job of the same kind is cancelled, so dropping a preload leaves a main job for
        // the same key in place.
        if (job != null && job.preload == preload) {
            this.jobs.remove(textureHashKey);
            job.setBail();
        }
    }

    public final void stop() {
        // The maps and the queue are cleared before the state check, so they are emptied even when
        // the call then throws.
        this.jobs.clear();
        this.queue.clear();
        this.networkRequests.clear();
        this.networkCallbacks.clear();
        if (this.stop.compareAndSet(false, true)) {
            if (this.decoder != null) {
                this.decoder.interrupt();
                this.decoder = null;
                return;
            }
            return;
        }
        throw new IllegalStateException("Can't stop " + TextureAsyncRunner.class.getSimpleName() + " which is already stopped");
    }

    /**
     * Drops all pending work without stopping the workers, which go on blocking on the empty
     * queue.
     */
    public final void clearAll() {
        if (TextureCallbackDebugger.isEnabled()) {
            for (TextureAsyncJob job : this.jobs.values()) {
                TextureCallbackDebugger.notifyListeners(job.callbacks, TextureCallbackDebugInfo.CLEAR_ALL);
            }
        }
        this.jobs.clear();
        this.queue.clear();
        this.networkRequests.clear();
        this.networkCallbacks.clear();
    }

    public final int getAverageDecodeMillis() {
        return this.averageDecodeMillis;
    }

    @Override
    public void update(Observable observable, Object object) {
        int targetPriority;
        boolean decodeStarved = false;
        // The argument must be a Prioritizer.PriorityFocus; start passes the current focus
        // directly, with a null observable.
        if (((Prioritizer.PriorityFocus) object) == Prioritizer.PriorityFocus.FOR_DECODE) {
            decodeStarved = true;
        }
        if (this.decoder != null) {
            if (decodeStarved) {
                // Both values lie in Java's thread priority range of 1 to 10: the threads are
                // raised to 7 while decoding is starved and dropped to the minimum otherwise.
                targetPriority = 7;
            } else {
                targetPriority = 1;
            }
            for (Thread thread : this.decoder.threads) {
                thread.setPriority(targetPriority);
            }
        }
    }

    private final class WorkerThread implements GLThreadFactory.GLRunnable {
        private WorkerThread() {
        }

        @Override
        public final void run(GL10 gl10) {
            try {
                while (!Thread.interrupted() && !stop.get()) {
                    while (true) {
                        TextureAsyncJob job = queue.take();
                        // Main jobs always run; a preload job runs only if it was created at or
                        // after skipPreloadsBefore.
                        if (job != null && (!job.preload || job.creationTime >= skipPreloadsBefore)) {
                            long start = SystemClock.uptimeMillis();
                            job.run(gl10);
                            // Bailed jobs are left out of the average. Example: an average of 25
                            // and a 50 ms run give 25*0.8 + 50*0.2 = 30.
                            if (!job.isBailed()) {
                                int elapsed = (int) (SystemClock.uptimeMillis() - start);
                                averageDecodeMillis = (int) ((averageDecodeMillis * 0.8f) + (elapsed * 0.2f));
                            }
                            // Leaves the inner loop so the outer loop checks interrupt and stop
                            // again before the next take.
                            break;
                        }
                        // Stale preload job: drop it and take the next one
                        TextureCallbackDebugger.notifyListeners(job.callbacks, TextureCallbackDebugInfo.SKIP_PRELOAD_JOB);
                        job.clear();
                    }
                }
            } catch (InterruptedException e) {
                GLogger.i(TAG, "Worker thread interrupted");
            } catch (Exception e) {
                GLogger.ex(TAG, "Uncaught exception in thread worker", e);
                // Any other failure is logged and rethrown, which ends this worker thread.
                throw new RuntimeException(e);
            }
        }
    }
}
