package com.amazon.gallery.framework.gallery.widget.pipeline;

import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;

/**
 * A PipelineStage used in the ImageProcessPipeline object. This stage extracts an id used to identify
 * an image asset that represents a {@link Tag} object. When the tag has no cover id, the cover media item
 * is fetched from the network instead.
 */
public final class GetCoverIdOperation extends ImageProcessPipelineStageOperation<Tag> {
    /**
     * A {@link CoverIdWarehouse} used to retrieve media items from the network.
     */
    private final CoverIdWarehouse wareHouse;

    /**
     * Instantiates a new {@link GetCoverIdOperation} instance.
     *
     * @param wareHouse A {@link CoverIdWarehouse} object used to obtain the cover ID's of tags.
     */
    public GetCoverIdOperation(CoverIdWarehouse wareHouse) {
        this.wareHouse = wareHouse;
    }

    @Override
    protected final boolean isInputValid(ImageProcessPipelineContext context) {
        return context.item != null;
    }

    @Override
    protected final boolean isOutputCached(ImageProcessPipelineContext context) {
        return context.coverId != null;
    }

    @Override
    protected final void execute(ImageProcessPipelineContext<Tag> context) {
        Tag tag = context.item;

        // A custom cover id wins over the tag's regular cover id.
        if (tag.getCustomCoverId() != null) {
            context.coverId = tag.getCustomCoverId();
        } else if (tag.getCoverId() != null) {
            context.coverId = tag.getCoverId();
        } else {
            // if not present, fetch the cover media item from the network and take its id as the cover id
            context.mediaItem = wareHouse.fetchCoverFromNetworkBlocking(tag.getObjectId(), true);
            if (context.mediaItem != null) {
                // The tag's cover id is updated in memory only; nothing here saves it.
                tag.setCoverId(context.mediaItem.getObjectId());
            }
        }
    }
}
