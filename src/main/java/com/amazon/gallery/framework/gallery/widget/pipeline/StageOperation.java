/*
 * One link of a stage chain. Each stage holds the next stage and the context the pipeline hands it
 * before run. Stages reach shared state only through getContext, which is null until setContext
 * has been called.
 */
package com.amazon.gallery.framework.gallery.widget.pipeline;

/**
 * One stage of a {@link Pipeline}. The pipeline hands each stage the shared context, then runs the
 * stages in their chain's order; a stage that cannot do its work throws
 * {@link OperationException}, which ends the run.
 */
public abstract class StageOperation implements Runnable {
    private PipelineContext<?, ?> context;
    private StageOperation nextOperation;

    public void setContext(PipelineContext<?, ?> context) {
        this.context = context;
    }

    protected final PipelineContext<?, ?> getContext() {
        return context;
    }

    /**
     * @return the given operation, so that a chain can be built in one statement
     */
    public final StageOperation setNextOperation(StageOperation nextOperation) {
        // Returning the argument lets a chain read a.setNextOperation(b).setNextOperation(c),
        // which links a to b and b to c.
        this.nextOperation = nextOperation;
        return nextOperation;
    }

    public final StageOperation getNextOperation() {
        return nextOperation;
    }

    /**
     * Thrown by a stage that cannot make its output.
     */
    public static class OperationException extends RuntimeException {
        /**
         * Unchecked, so run can throw it without a throws clause; Pipeline catches it and stops
         * the run.
         */
        public OperationException(String message) {
            super(message);
        }
    }
}
