package com.amazon.gallery.framework.gallery.widget.pipeline;

import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.sics.IFileIdentifier;

/**
 * The parameter encapsulation object that contains the status of the ImageProcessPipeline.
 *
 * @param <T> The type of the entity that the pipeline will attempt to obtain image data for. See also
 * the start value given at {@link ImageProcessPipelineContext#ImageProcessPipelineContext(Object)}.
 */
public final class ImageProcessPipelineContext<T> implements PipelineContext {

    /**
     * The entity that the pipeline will obtain a drawable object for. For instance, this may be a Tag object.
     * The entity is converted through various stages into other useful items as the pipeline progresses.
     */
    T item;
    /**
     * An id based on the item value, and represents an image which represents this entity.
     */
    ObjectID coverId;
    /**
     * A {@link MediaItem} based on the coverId. The image associated with this MediaItem represents the item.
     */
    MediaItem mediaItem;
    /**
     * The SICS file identifier that is the output of the pipeline.
     */
    IFileIdentifier fileIdentifier;
    /**
     * The {@link Asset} from {@link com.amazon.gallery.framework.data.store.DiskStore}.
     */
    Asset asset;

    /**
     * Instantiates a new instance of the {@link ImageProcessPipelineContext}.
     *
     * @param item The entity that the pipeline will obtain image data for.
     */
    public ImageProcessPipelineContext(T item) {
        // Only the item is set here. coverId, mediaItem, asset and fileIdentifier stay null until
        // the stages fill them in.
        this.item = item;
    }

    @Override
    public final Object getOutput() {
        // This is the pipeline's result, which ImageProcessPipeline casts to IFileIdentifier for
        // the load request. It is null until a stage sets fileIdentifier.
        return fileIdentifier;
    }

    @Override
    public final String toString() {
        // Fields that have not been set yet print as "null", which shows how far the stages got.
        return String.format("Item: %s, CoverId: %s, MediaItem: %s, Asset: %s, FileIdentifier: %s", item,
                coverId, mediaItem, asset, fileIdentifier);
    }

    @Override
    public final T getInput(){
        return item;
    }
}
