/*
 * Template for one pipeline stage that reads and writes a shared ImageProcessPipelineContext. run
 * skips the stage when its output is already cached, runs execute when the earlier stages left
 * valid input, and throws otherwise, which stops the chain.
 */
package com.amazon.gallery.framework.gallery.widget.pipeline;

public abstract class ImageProcessPipelineStageOperation<T> extends StageOperation {
    private ImageProcessPipelineContext context;

    /**
     * super.setContext runs before the cast, so a context of another type is stored in the base
     * class and then fails here with ClassCastException.
     */
    public final void setContext(PipelineContext<?, ?> context) {
        super.setContext(context);
        this.context = (ImageProcessPipelineContext) context;
    }

    /**
     * Uses the context given through setContext, so that call must come first. If it does not,
     * this.context is null when the abstract checks receive it.
     */
    public void run() {
        if (!isOutputCached(this.context)) {
            if (isInputValid(this.context)) {
                execute(this.context);
                return;
            }
            throw new OperationException("Previous operation unsuccessful. " +
                    "Current operation is " + getClass().getSimpleName() +
                    ". Context is " + this.context.toString());
        }
    }

    protected abstract void execute(ImageProcessPipelineContext<T> imageProcessPipelineContext);

    protected abstract boolean isInputValid(ImageProcessPipelineContext parentContext);

    protected abstract boolean isOutputCached(ImageProcessPipelineContext parentContext);
}
