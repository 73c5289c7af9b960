package com.amazon.photos.service;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Imitating FutureTask, but producing multiple results
public class MultipleFutureTask<V> implements RunnableFuture<V>
{
    /**
     * Distinct bits so ranOrCancelled and stateAvailable can test masks, though status holds one
     * value at a time. Normal flow: READY, RUNNING, RESULT_READY, then RESUME_RUNNING and
     * RESULT_READY alternating per consumed result, then COMPLETED.
     */
    private static final int READY           = 0;
    private static final int RUNNING         = 1;
    private static final int COMPLETED       = 2;
    private static final int CANCELLED       = 4;
    private static final int RESULT_READY    = 8;
    private static final int RESUME_RUNNING  = 16;

    /**
     * Callable underlying this task.
     */
    private final Callable<V> callable;

    /**
     * Result returned from the callable.
     */
    private V result;

    /**
     * Exception generated when running the callable.
     */
    private Throwable exception;

    /**
     * Thread running this task.
     */
    @CheckForNull
    private volatile Thread runner;

    /**
     * Current task status.
     */
    private Integer status;

    /**
     * Guards status, result, exception and runner; the producer and consumers wait and notify on
     * it.
     */
    @NonNull
    private final Object statusLock;

    /**
     * Creates a new {@link MultipleFutureTask} from a given {@link Callable}.
     * @param callable Callable from which to create a new task.
     */
    public MultipleFutureTask(final Callable<V> callable)
    {
        this.callable = callable;
        this.status = READY;
        this.statusLock = new Object();
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning)
    {
        boolean ret = false;
        // Only a task not yet COMPLETED or CANCELLED can be cancelled. run() holds this lock
        // except while waiting, so this blocks until the runner waits for a consumer or has
        // finished.
        synchronized(statusLock)
        {
            final int s = status;

            if (!ranOrCancelled(s) && compareAndSetState(s, CANCELLED)) {
                if (mayInterruptIfRunning) {
                    final Thread r = runner;
                    if (r != null) {
                        // Interrupting a runner blocked in wait() makes run() hand the
                        // InterruptedException to setException.
                        r.interrupt();
                    }
                }
                after();

                statusLock.notifyAll();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sets the task state to {@code other} if it is currently {@code current}.
     * @param current Expected task state.
     * @param other New task state.
     * @return True if the current state matched and was updated.
     */
    private boolean compareAndSetState(final int current, final int other)
    {
        // Not atomic on its own; every call inside this class happens under statusLock.
        boolean ret = false;
        if (status == current) {
            status = other;
            ret = true;
        }
        return ret;
    }

    /**
     * Returns whether the task has ran or canceled.
     * @param status Task state to test.
     * @return True if the task has ran or canceled.
     */
    private boolean ranOrCancelled(final int status)
    {
        // task is ran or cancelled when status is COMPLETED or CANCELLED
        return (status & (COMPLETED | CANCELLED)) != 0;
    }

    /**
     * Returns whether a result, completion or cancellation is available.
     * @param status Task state.
     * @return True if the state is available.
     */
    private boolean stateAvailable(final int status)
    {
        // state is available when status is RESULT_READY or COMPLETED or CANCELLED
        return (status & (RESULT_READY | COMPLETED | CANCELLED)) != 0;
    }

    @Override
    public boolean isCancelled()
    {
        final boolean ret;
        synchronized(statusLock) {
            // Exact match: a cancelled task stays CANCELLED, since setException leaves it as is.
            ret = status == CANCELLED;
        }
        return ret;
    }

    @Override
    public boolean isDone()
    {
        final boolean ret;
        synchronized(statusLock) {
            // runner is cleared whenever the run ends; a task cancelled before running reports
            // true.
            ret = ranOrCancelled(status) && runner == null;
        }
        return ret;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException
    {
        // Each call consumes the next result, not a single final value.
        return next();
    }

    @Override
    public V get(
            final long timeout,
            @NonNull final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return next(timeout, unit);
    }

    /**
     * Returns the next result from {@link Callable#call()}.
     * @return Next result from {@link Callable#call()}.
     * @throws InterruptedException If the current thread is interrupted while waiting.
     * @throws ExecutionException If task threw an exception.
     */
    @CheckForNull
    public V next() throws InterruptedException, ExecutionException
    {
        // A null unit means waiting without limit.
        return nextImpl(0, null);
    }

    /**
     * Returns the next result from {@link Callable#call()}.
     * @param timeout Maximum time to wait for next result to be available.
     * @param unit Time unit of {@code timeout}.
     * @return Next result from {@link Callable#call()}.
     * @throws InterruptedException If the current thread is interrupted while waiting.
     * @throws ExecutionException If task threw an exception.
     */
    public V next(
            final long timeout,
            @NonNull final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        final V res = nextImpl(timeout, unit);
        // The callable's null ends the run and is never posted, so null here only means the
        // deadline passed.
        if (res == null) {
            throw new TimeoutException();
        }
        return res;
    }

    /**
     * Returns the next result from {@link Callable#call()}, waiting if necessary up to the specified wait time
     * if the state is not available.
     *
     * @param timeout Time to wait for the next value to be available.
     * @param unit Time unit of {@code timeout}.
     * @return Next result from {@link Callable#call()}, or {@code null} if the timeout elapsed before the state value
     * was available.
     * @throws InterruptedException If the current thread is interrupted while waiting.
     * @throws ExecutionException If {@link Callable} threw an exception.
     */
    @CheckForNull
    private V nextImpl(
            final long timeout,
            final TimeUnit unit) throws InterruptedException, ExecutionException
    {
        synchronized(statusLock) {
            if (unit != null) {
                long endTime = System.currentTimeMillis();
                final long deadline = endTime + unit.toMillis(timeout);
                // Waits again after wakeups that bring nothing; a 2 s timeout woken at 500 ms
                // waits the remaining 1500 ms. The endTime < deadline test keeps wait() from
                // getting 0, which would wait forever.
                while((!stateAvailable(status)) && (endTime < deadline)) {
                    statusLock.wait(deadline - endTime);
                    endTime = System.currentTimeMillis();
                }
                if (!stateAvailable(status)) {
                    return null;
                }
            } else {
                while(!stateAvailable(status)) {
                    statusLock.wait();
                }
            }

            // Checked in this order: cancellation, then a stored exception, then completion after
            // the last result.
            if (status == CANCELLED) {
                throw new CancellationException();
            }

            if (exception != null) {
                throw new ExecutionException(exception);
            }

            if (status == COMPLETED) {
                throw new NoSuchElementException();
            }

            final V res = result;

            // set status to RESUME_RUNNING so that next callback is possible
            compareAndSetState(RESULT_READY, RESUME_RUNNING);
            // Wakes the runner waiting for RESUME_RUNNING.
            statusLock.notifyAll();

            return res;
        }
    }

    @Override
    public void run()
    {
        synchronized (statusLock) {
            try {
                // Only the first run() from READY does anything; a cancelled or already started
                // task returns at once.
                if (compareAndSetState(READY, RUNNING)) {
                runner = Thread.currentThread();
                before();

                // The state expected before posting: RUNNING for the first result, RESUME_RUNNING
                // afterwards.
                int resultIndex = RUNNING;

                while(runner != null) {
                    // call() runs with statusLock held, so consumers and cancel block until the
                    // runner reaches the wait below.
                    result = callable.call();

                    if (result == null) {
                        // no more results to post after this
                        runner = null;
                        break;
                    }

                    compareAndSetState(resultIndex, RESULT_READY);
                    // done() runs with the lock held, after the result is set and before consumers
                    // are woken.
                    done();
                    statusLock.notifyAll();

                    // Only one result is outstanding at a time; the runner stays here until a
                    // consumer takes it.
                    while(status == RESULT_READY) {
                        statusLock.wait();
                    }
                    if (status == CANCELLED) {
                        runner = null;
                        return;
                    }

                    // updating index here because the first
                    // result will use RUNNING as the ref index
                    resultIndex = RESUME_RUNNING;
                }

                compareAndSetState(resultIndex, COMPLETED);
                after();
                statusLock.notifyAll();
            }
            } catch (final Throwable e) {
                // Any throwable, including an interrupt while waiting, is stored and rethrown to
                // consumers as ExecutionException unless the task was cancelled.
                runner = null;
                setException(e);
            }
        }
    }

    /**
     * @param exception Exception thrown while running the task.
     */
    public void setException(final Throwable exception)
    {
        // Only a task not yet COMPLETED or CANCELLED moves to COMPLETED.
        synchronized(statusLock) {
            final int s = status;
            if (!ranOrCancelled(s) && compareAndSetState(s, COMPLETED)) {
                this.exception = exception;
                after();
                statusLock.notifyAll();
            }
        }
    }

    /**
     * Method invoked when the next value is available.
     * Can be overridden by subclasses.
     */
    protected void done() {}

    /**
     * Method invoked when this task has completed or cancelled.
     * Can be overridden by subclasses.
    */
    protected void after() {}

    /**
     * Method invoked when the task is about to run.
     * Can be overridden by subclasses.
     */
    protected void before() {}

}
