package com.amazon.gallery.framework.gallery.widget.pipeline;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.disk.NetworkStore;

/**
 * A PipelineStage used in the ImageProcessPipeline object. This stage obtains a MediaItem object from
 * the MediaItemDao based on the id of the image represented by context.coverId.
 */
public final class GetMediaItemOperation extends ImageProcessPipelineStageOperation<Tag> {
    /**
     * The {@link com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao} object used to obtain
     * {@link MediaItem} objects.
     */
    private final MediaItemDao mediaItemDao;
    /**
     * The {@link com.amazon.gallery.framework.data.dao.tag.TagDao} object used to save a tag's updated cover id.
     */
    private final TagDao tagDao;
    /**
     * The {@link com.amazon.gallery.framework.network.disk.NetworkStore} object used to retrieve items from the
     * network.
     */
    private final NetworkStore networkStore;

    /**
     * Instantiates a new {@link GetMediaItemOperation} instance used to obtain an {@link MediaItem} object given
     * the cover id of a tag.
     * @param mediaItemDao A {@link com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao} object used to
     *                     retrieve {@link MediaItem} objects from local storage.
     * @param tagDao A {@link com.amazon.gallery.framework.data.dao.tag.TagDao} object used to save a tag's
     *               updated cover id.
     * @param networkStore A {@link com.amazon.gallery.framework.network.disk.NetworkStore} object used to retrieve
     *                     {@link MediaItem} objects from the network.
     */
    public GetMediaItemOperation(MediaItemDao mediaItemDao, TagDao tagDao, NetworkStore networkStore) {
        this.mediaItemDao = mediaItemDao;
        this.networkStore = networkStore;
        this.tagDao = tagDao;
    }

    @Override
    protected final boolean isInputValid(ImageProcessPipelineContext context) {
        // The cover id must have been set by an earlier stage.
        return context.coverId != null;
    }

    @Override
    protected final boolean isOutputCached(ImageProcessPipelineContext context) {
        return context.mediaItem != null;
    }

    @Override
    protected final void execute(ImageProcessPipelineContext<Tag> context) {
        final Tag tag = context.item;
        final ObjectID coverId = context.coverId;
        // The local store is tried before any other source.
        MediaItem coverMediaItem = mediaItemDao.getItemById(coverId);
        if (coverMediaItem != null) {
            context.mediaItem = coverMediaItem;
        } else if (coverId.getMostSignificantBits() == 0) {
            // get a media item from the tag
            context.mediaItem = mediaItemDao.getItemsByTag(tag).getCoverMediaItem();
            tag.setCoverId(context.mediaItem.getObjectId());
            // save the tag
            tagDao.save(tag, false);
        } else if (networkStore.loadMetadataSynchronously(coverId)) {
            context.mediaItem = mediaItemDao.getItemById(coverId);
        }
    }
}
