/*
 * Runs work on one thread, one item at a time. An exception thrown by an item is kept in its
 * Future rather than stopping later items.
 */
package com.amazon.photos.operations;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs queued work items on a worker thread, in the order they were queued.
 */
public class WorkerPool {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @NonNull
    public Future<?> addToQueue(@NonNull final Runnable workItem) {
        return executor.submit(workItem);
    }
}
