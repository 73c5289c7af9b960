/*
 * Builds the pipeline for a Tag: the tag is wrapped in an ImageProcessPipeline with the shared
 * loader and handler, and four stages are linked in a fixed order. First the cover id is looked
 * up, then the media item, then the asset, then the SICS file identifier, so each stage relies on
 * what the one before it stored in the context.
 */
package com.amazon.gallery.framework.gallery.widget.pipeline;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageLoader;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;

public final class TagImageProcessPipelineFactory extends ImageProcessPipelineFactory {

    @Override
  public final ImageProcessPipeline createNewPipeline(Object input) {
    // Any input that is not a Tag fails here with ClassCastException.
    Tag tag = (Tag) input;
    ImageProcessPipeline pipeline = new ImageProcessPipeline(tag, sicsImageLoader, handler);

    StageOperation first = new GetCoverIdOperation(coverIdWarehouse);
    // The order matters because each stage's isInputValid checks the result of the stage before
    // it.
    first
        .setNextOperation(new GetMediaItemOperation(mediaItemDao, tagDao, networkStore))
        .setNextOperation(new GetAssetOperation(diskStore, networkStore, boundingSize, boundingSize))
        .setNextOperation(new GetSicsFileIdentifierOperation());
    pipeline.setFirstOperation(first);

    return pipeline;
  }

    public TagImageProcessPipelineFactory(MediaItemDao mediaItemDao, DiskStore diskStore,
                                          NetworkStore networkStore, TagDao tagDao,
                                          CoverIdWarehouse coverIdWarehouse, int boundingSize, SicsImageLoader loader) {
        super(mediaItemDao, diskStore, networkStore, tagDao, coverIdWarehouse, boundingSize, loader);
    }
}
