/*
 * Turns the context's asset into an image cache file identifier built from the asset's absolute
 * path, and stores it back on the same context for later stages to read.
 */
package com.amazon.gallery.framework.gallery.widget.pipeline;

import com.amazon.sics.FileIdentifiers;

/**
 * The last stage of an image pipeline: names the asset's file for the image cache.
 */
public final class GetSicsFileIdentifierOperation extends ImageProcessPipelineStageOperation {
    @Override
    protected final boolean isInputValid(ImageProcessPipelineContext context) {
        return context.asset != null;
    }

    @Override
    protected final boolean isOutputCached(ImageProcessPipelineContext context) {
        // True once the context already holds an identifier, for example when a context is reused.
        return context.fileIdentifier != null;
    }

    @Override
    protected final void execute(ImageProcessPipelineContext context) {
        context.fileIdentifier = FileIdentifiers.valueOf(context.asset.getAsset().getAbsolutePath());
    }
}
