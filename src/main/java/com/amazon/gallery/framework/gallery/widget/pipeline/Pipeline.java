/*
 * Runs a linked chain of stages at most once, on an executor thread, over one context that every
 * stage reads and writes. start submits a single task that walks the chain from the first stage,
 * handing each stage the context just before running it. cancel sets a flag that the task checks
 * between stages, and also cancels the future. The chain must be set through setFirstOperation
 * before start; with no first stage the loop runs nothing and onSuccess is still called.
 */
package com.amazon.gallery.framework.gallery.widget.pipeline;

import com.amazon.gallery.foundation.utils.log.GLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs a chain of {@link StageOperation}s on an executor, each stage working on the shared
 * {@link PipelineContext}. Once every stage has run and the pipeline was not cancelled,
 * {@link #onSuccess()} is called on the executor's thread.
 *
 * @param <I> the type of the input
 * @param <O> the type of the output
 */
public abstract class Pipeline<I, O> {
    private static final String TAG = Pipeline.class.getName();

    private final ExecutorService executor;
    private final PipelineContext<I, O> context;
    private StageOperation firstOperation;
    private Future<?> run;
    /**
     * Volatile because cancel writes it under the lock, while the worker thread reads it between
     * stages without taking the lock.
     */
    protected volatile boolean isCancelled = false;

    protected Pipeline(ExecutorService executor, PipelineContext<I, O> context) {
        this.executor = executor;
        this.context = context;
    }

    public final void setFirstOperation(StageOperation firstOperation) {
        this.firstOperation = firstOperation;
    }

    /**
     * Runs the stages, unless they already ran or are running, or the pipeline was cancelled.
     *
     * @return true if a run was started
     */
    public synchronized boolean start() {
        // A set run makes start one-shot: a second call returns false, even after the first run
        // has ended.
        if (run != null || isCancelled) {
            return false;
        }
        run = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancellation is checked only between stages, so a stage already running
                    // finishes. With stages A then B, a cancel during A skips B and also skips
                    // onSuccess.
                    for (StageOperation operation = firstOperation; operation != null && !isCancelled;
                            operation = operation.getNextOperation()) {
                        operation.setContext(context);
                        operation.run();
                    }
                } catch (StageOperation.OperationException e) {
                    // Such a stage ends the run without onSuccess. Any other exception is kept by
                    // the future and is not logged here.
                    GLogger.w(TAG, "Pipeline stopped: %s", e.getMessage());
                    return;
                }
                if (!isCancelled) {
                    onSuccess();
                }
            }
        });
        return true;
    }

    /**
     * Stops the stages still to run; a cancelled pipeline does not start again.
     */
    public synchronized void cancel() {
        isCancelled = true;
        if (run != null) {
            // Passing false does not interrupt a running stage; it only keeps a task that has not
            // started from running.
            run.cancel(false);
        }
    }

    public final boolean isCancelled() {
        return isCancelled;
    }

    public final I getInput() {
        return context.getInput();
    }

    /**
     * @return the output of the stages, or null until they have made it
     */
    public final O get() {
        return context.getOutput();
    }

    /**
     * Called once all stages have run.
     */
    public abstract void onSuccess();
}
