/*
 * Runs network calls with retries, either on the caller's thread or on two pools held by one
 * shared instance. The static execute retries an operation after each TransientException with
 * doubling pauses, and every other entry point funnels into it. submit wraps it in a FutureTask
 * that also reports to a ResultHandler, and the paged execute calls it once per page. The
 * foreground pool has four threads and the background pool one, so background work runs in
 * submission order. reset and resetWithInterrupt replace both pools, so the pool fields are read
 * only through the synchronized getters.
 */
package com.amazon.photos.service;

import com.amazon.photos.Log;
import com.amazon.photos.service.http.TerminalException;
import com.amazon.photos.service.http.TransientException;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs network operations off the caller's thread: foreground operations, which the user waits
 * for, on a small pool, and background operations (sync, prefetch) one at a time. An operation
 * that fails with a {@link TransientException} is tried again after a pause, a few times; then it
 * fails as a {@link TerminalException}.
 */
public class NetworkExecutor {

    private static final String TAG = "NetworkExecutor";

    /** How many times an operation is tried before a transient failure is final. */
    private static final int MAX_ATTEMPTS = 3;

    /** The pause before the second attempt, doubled before each later one. */
    private static final long RETRY_DELAY_MILLIS = 500;

    /**
     * Both pools let idle core threads exit after 30 seconds, so an idle executor holds no
     * threads.
     */
    private static final int FOREGROUND_THREADS = 4;

    /**
     * Created when the class loads, so its pools exist before the first call.
     */
    private static final NetworkExecutor instance = new NetworkExecutor();

    /**
     * An operation that reaches the network and gives a result.
     */
    public interface NetworkOperation<V> {
        V get() throws TerminalException, TransientException;
    }

    /**
     * An operation that gives its result in pages: {@link #get()} returns the next page while
     * {@link #hasMore()}.
     */
    public interface PagedNetworkOperation<V> {
        boolean hasMore();

        List<V> get() throws TerminalException, TransientException;
    }

    /**
     * Told the outcome of an operation, on the thread that ran it.
     */
    public interface ResultHandler<V> {
        void onSuccess(V result);

        void onFailure(TerminalException e);
    }

    /**
     * Told the pages of a paged operation, on the thread that ran it: before the first page, each
     * page, and after the last page. After a failure no more pages follow, nor after().
     */
    public interface PagedResultHandler<V> {
        void before();

        void onSuccess(List<V> page);

        void after();

        void onFailure(TerminalException e);
    }

    /**
     * Replaced as a pair by createExecutors under the instance lock, so read them only through
     * getForeground and getBackground to see a reset that has finished.
     */
    private ThreadPoolExecutor foreground;
    private ThreadPoolExecutor background;

    private NetworkExecutor() {
        createExecutors();
    }

    @NonNull
    public static NetworkExecutor getInstance() {
        return instance;
    }

    /**
     * Core and maximum sizes are equal and the queues are unbounded, so extra work waits in the
     * queue instead of adding threads or being rejected.
     */
    private synchronized void createExecutors() {
        foreground = new ThreadPoolExecutor(FOREGROUND_THREADS, FOREGROUND_THREADS, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        foreground.allowCoreThreadTimeOut(true);
        background = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        background.allowCoreThreadTimeOut(true);
    }

    /**
     * Runs the operation on the calling thread, trying again after transient failures.
     */
    public static <V> V execute(@NonNull final NetworkOperation<V> operation) throws TerminalException {
        // Worked example: an operation that keeps failing transiently runs at once, again after
        // 500 ms and again after 1000 ms more. The third failure is then wrapped as a
        // TerminalException, after 1.5 s of pauses in all.
        long delay = RETRY_DELAY_MILLIS;
        for (int attempt = 1; ; attempt++) {
            try {
                return operation.get();
            } catch (final TransientException e) {
                // Only TransientException is retried; a TerminalException or runtime exception
                // from get passes straight out on the first attempt.
                if (attempt >= MAX_ATTEMPTS) {
                    throw new TerminalException(e);
                }
                Log.w(TAG, "Attempt %s of %s failed, trying again: %s", attempt, operation, e);
                try {
                    Thread.sleep(delay);
                } catch (final InterruptedException ie) {
                    // Restoring the interrupt flag lets the pool thread see it, which shutdownNow
                    // relies on. The operation then ends as terminal with no further attempts.
                    Thread.currentThread().interrupt();
                    throw new TerminalException(ie);
                }
                delay *= 2;
            }
        }
    }

    /**
     * Runs a paged operation on the calling thread, handing each page to the handler.
     */
    public <V> void execute(@NonNull final PagedNetworkOperation<V> operation, @NonNull final PagedResultHandler<V> handler) {
        // The handler hears before once, onSuccess once per page and after once. A page that
        // exhausts its retries jumps to onFailure, skipping the remaining pages and after. If
        // hasMore is false from the start, only before and after are called.
        try {
            handler.before();
            while (operation.hasMore()) {
                // A fresh wrapper per page gives each page its own three attempts, starting again
                // at 500 ms. Its toString forwards so that retry log lines name the paged
                // operation.
                handler.onSuccess(execute(new NetworkOperation<List<V>>() {
                    @Override
                    public List<V> get() throws TerminalException, TransientException {
                        return operation.get();
                    }

                    @Override
                    public String toString() {
                        return operation.toString();
                    }
                }));
            }
            handler.after();
        } catch (final TerminalException e) {
            // Runtime exceptions thrown by the operation or by the handler's own methods are not
            // caught here and leave the method.
            handler.onFailure(e);
        }
    }

    @NonNull
    public <V> Future<V> executeForeground(@NonNull final NetworkOperation<V> operation) {
        // Without a handler, the outcome is seen only through the returned Future.
        return executeForeground(operation, null);
    }

    @NonNull
    public <V> Future<V> executeForeground(@NonNull final NetworkOperation<V> operation, @CheckForNull final ResultHandler<V> handler) {
        return submit(getForeground(), operation, handler);
    }

    @NonNull
    public <V> Future<V> executeBackground(@NonNull final NetworkOperation<V> operation) {
        return executeBackground(operation, null);
    }

    @NonNull
    public <V> Future<V> executeBackground(@NonNull final NetworkOperation<V> operation, @CheckForNull final ResultHandler<V> handler) {
        return submit(getBackground(), operation, handler);
    }

    /**
     * Runs a paged operation in the background, handing each page to the handler.
     */
    @NonNull
    public <V> Future<?> executeBackground(@NonNull final PagedNetworkOperation<V> operation, @NonNull final PagedResultHandler<V> handler) {
        // Submitted as a Runnable, so the Future's get yields null and failures reach only the
        // handler. With one background thread, all pages are fetched before any later background
        // work starts.
        return getBackground().submit(new Runnable() {
            @Override
            public void run() {
                execute(operation, handler);
            }
        });
    }

    /**
     * Cancels the foreground operations that have not started: the user left the screen that
     * waits for them.
     */
    public void disableForeground() {
        // Only waiting tasks are cancelled; running ones continue, and the pool keeps accepting
        // new work.
        cancelQueued(getForeground());
    }

    /**
     * Cancels every queued operation; those already running finish.
     */
    public void reset() {
        shutdown(false);
    }

    /**
     * Cancels every queued operation and interrupts those running, as when the account changes.
     */
    public void resetWithInterrupt() {
        shutdown(true);
    }

    /**
     * Queued tasks are cancelled first, so their Futures complete as cancelled and callers blocked
     * in get wake up instead of waiting on work that shutdownNow would drop. New pools are created
     * under the same lock, so later submissions go to them.
     */
    private synchronized void shutdown(final boolean interrupt) {
        for (final ThreadPoolExecutor executor : new ThreadPoolExecutor[] {foreground, background}) {
            cancelQueued(executor);
            if (interrupt) {
                // Interrupts running threads; an operation pausing between retries then ends as a
                // TerminalException.
                executor.shutdownNow();
            } else {
                executor.shutdown();
            }
        }
        createExecutors();
    }

    private static void cancelQueued(final ThreadPoolExecutor executor) {
        // Iterates over a snapshot because workers keep taking tasks from the live queue.
        // cancel(false) only marks each task, and the cancelled tasks stay queued until purge.
        for (final Runnable task : executor.getQueue().toArray(new Runnable[0])) {
            if (task instanceof Future) {
                ((Future<?>) task).cancel(false);
            }
        }
        executor.purge();
    }

    private synchronized ThreadPoolExecutor getForeground() {
        return foreground;
    }

    private synchronized ThreadPoolExecutor getBackground() {
        return background;
    }

    /**
     * The handler hears the outcome on the pool thread before the Future completes. A task
     * cancelled before it starts reaches neither handler method.
     */
    private <V> Future<V> submit(final ExecutorService executor, final NetworkOperation<V> operation,
            @CheckForNull final ResultHandler<V> handler) {
        final FutureTask<V> task = new FutureTask<>(new Callable<V>() {
            @Override
            public V call() throws TerminalException {
                final V result;
                try {
                    result = execute(operation);
                } catch (final TerminalException e) {
                    Log.w(TAG, "Operation %s failed: %s", operation, e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                    // Rethrown so that Future.get throws an ExecutionException whose cause is this
                    // TerminalException.
                    throw e;
                }
                // onSuccess runs outside the try, so an exception thrown by the handler fails the
                // Future but never reaches onFailure.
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
