/*
 * Shared state for a pipeline's stages: the fixed input they start from, and the output that the
 * last stage leaves behind.
 */
package com.amazon.gallery.framework.gallery.widget.pipeline;

/**
 * The state a pipeline's stages share: the input the pipeline starts from and the output its last
 * stage leaves.
 *
 * @param <I> the type of the input
 * @param <O> the type of the output
 */
public interface PipelineContext<I, O> {
    I getInput();

    /**
     * @return the output, or null until the stages have made it
     */
    O getOutput();
}
