/*
 * Singleton with two thread pools plus a static retry loop. execute runs an operation on the
 * caller's thread and retries a TransientException with doubling sleeps. submit wraps the same
 * loop in a FutureTask, tells an optional ResultHandler the outcome on the pool thread and then
 * completes the Future, so callers can use either. An interrupt during a pause ends the loop as a
 * TerminalException.
 */
package com.amazon.gallery.framework.network;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.thread.NamedThreadFactory;
import com.amazon.gallery.framework.network.exceptions.RetryLimitExceededException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs network operations: on the calling thread, or on a small pool for the foreground operations
 * the user waits for and on one thread for background ones. An operation that fails with a
 * {@link TransientException} is tried again after a pause, a few times; then it fails with a
 * {@link RetryLimitExceededException}.
 */
public class NetworkExecutor {

    private static final String TAG = NetworkExecutor.class.getName();

    /** How many times an operation is tried before a transient failure is final. */
    private static final int MAX_ATTEMPTS = 3;

    /** The pause before the second attempt, doubled before each later one. */
    private static final long RETRY_DELAY_MS = 500;

    private static final NetworkExecutor instance = new NetworkExecutor();

    /**
     * An operation that reaches the network and gives a result.
     */
    public interface NetworkOperation<V> {
        V get() throws TerminalException, TransientException;
    }

    /**
     * Told the outcome of an operation, on the thread that ran it.
     */
    public interface ResultHandler<V> {
        void onSuccess(V result);

        void onFailure(TerminalException e);
    }

    /**
     * Four threads share one unbounded queue, so submitting never blocks or is rejected; extra
     * foreground work waits in line.
     */
    private final ExecutorService foreground = newPool(4, "NetworkExecutor-fg");
    /**
     * A single thread runs background operations one at a time, in the order they were submitted.
     */
    private final ExecutorService background = newPool(1, "NetworkExecutor-bg");

    private NetworkExecutor() {
    }

    private static ExecutorService newPool(int threads, String name) {
        // Core and maximum sizes are equal, so the pool never grows past its size.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));
        // Lets idle threads exit after the 30 second keep-alive, so an unused pool holds no
        // threads; the next task starts a new one.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static NetworkExecutor getInstance() {
        return instance;
    }

    /**
     * Runs the operation on the calling thread, trying again after transient failures.
     */
    @SuppressWarnings("unchecked")
    public static <V> V execute(final NetworkOperation<?> operation) throws TerminalException {
        long delay = RETRY_DELAY_MS;
        // With MAX_ATTEMPTS 3 and RETRY_DELAY_MS 500: attempt 1 fails and sleeps 500 ms, attempt 2
        // fails and sleeps 1000 ms, attempt 3 fails and throws RetryLimitExceededException, about
        // 1.5 s of pauses in all.
        for (int attempt = 1; ; attempt++) {
            try {
                return (V) operation.get();
            } catch (final TransientException e) {
                if (attempt >= MAX_ATTEMPTS) {
                    throw new RetryLimitExceededException(e);
                }
                GLogger.w(TAG, "Attempt %d of %s failed, trying again: %s", attempt, operation, e);
                try {
                    Thread.sleep(delay);
                } catch (final InterruptedException ie) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // the calling thread still sees it.
                    Thread.currentThread().interrupt();
                    throw new TerminalException(ie);
                }
                delay *= 2;
            }
        }
    }

    public final <V> Future<V> executeForeground(final NetworkOperation<V> operation, final ResultHandler<V> handler) {
        return submit(foreground, operation, handler);
    }

    public final <V> Future<V> executeBackground(final NetworkOperation<V> operation) {
        // With a null handler, the outcome is only logged on failure and held by the returned
        // Future.
        return executeBackground(operation, null);
    }

    public final <V> Future<V> executeBackground(final NetworkOperation<V> operation, final ResultHandler<V> handler) {
        return submit(background, operation, handler);
    }

    private static <V> Future<V> submit(final ExecutorService executor, final NetworkOperation<V> operation,
                                        final ResultHandler<V> handler) {
        final FutureTask<V> task = new FutureTask<V>(new Callable<V>() {
            @Override
            public V call() throws TerminalException {
                final V result;
                try {
                    // Retries happen inside the pool thread, so a retrying operation holds that
                    // thread through its pauses; on the single background thread, that stalls
                    // everything queued behind it.
                    result = NetworkExecutor.<V>execute(operation);
                } catch (final TerminalException e) {
                    GLogger.w(TAG, "Operation %s failed: %s", operation, e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                    // Rethrown after the handler has run so the Future also completes with the
                    // failure, which get raises as an ExecutionException.
                    throw e;
                }
                if (handler != null) {
                    handler.onSuccess(result);
                }
                return result;
            }
        });
        executor.execute(task);
        return task;
    }
}
