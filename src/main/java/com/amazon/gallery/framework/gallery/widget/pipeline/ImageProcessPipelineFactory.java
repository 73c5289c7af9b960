/*
 * Base for factories that build one image-processing pipeline per input item of type T. It holds
 * the stores, DAOs, cover-id source, bounding size and SICS loader that the pipeline stages need.
 * Subclasses implement createNewPipeline, choose the stage order and pass these fields into each
 * stage. The loader and the shared handler are also passed to each pipeline.
 */
package com.amazon.gallery.framework.gallery.widget.pipeline;

import android.os.Handler;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageLoader;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;

public abstract class ImageProcessPipelineFactory<T> {
    protected final DiskStore diskStore;
    protected final NetworkStore networkStore;
    protected final MediaItemDao mediaItemDao;
    protected final TagDao tagDao;
    protected final CoverIdWarehouse coverIdWarehouse;
    protected final int boundingSize;
    protected final SicsImageLoader sicsImageLoader;
    /**
     * A no-argument Handler binds to the Looper of the thread running the constructor, so the
     * factory must be built on a thread that has one, normally the main thread. Every pipeline
     * this factory creates shares this one handler.
     */
    protected final Handler handler = new Handler();

    /**
     * Called by CachePolicy during prefetch with an adapter item, so input must be whatever the
     * adapter returns.
     */
    public abstract ImageProcessPipeline createNewPipeline(T input);

    public ImageProcessPipelineFactory(MediaItemDao mediaItemDao, DiskStore diskStore,
                                       NetworkStore networkStore, TagDao tagDao,
                                       CoverIdWarehouse coverIdWarehouse, int boundingSize, SicsImageLoader loader) {
        this.mediaItemDao = mediaItemDao;
        this.diskStore = diskStore;
        this.networkStore = networkStore;
        this.tagDao = tagDao;
        this.coverIdWarehouse = coverIdWarehouse;
        this.boundingSize = boundingSize;
        this.sicsImageLoader = loader;
    }
}
