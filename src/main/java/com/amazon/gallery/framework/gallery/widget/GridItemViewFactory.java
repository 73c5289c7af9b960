package com.amazon.gallery.framework.gallery.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.amazon.gallery.foundation.utils.TimeTracker;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipeline;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipelineFactory;
import com.amazon.gallery.framework.gallery.widget.sics.PipelineLruCache;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.photos.R;

/**
 * Factory class responsible for creating CoverViews for the grids.
 */
public class GridItemViewFactory<T extends Persistable> implements ViewFactory<T> {
    // Number of view holders created so far
    private static int loggerHolderCount = 0;

    protected Context context;

    /*
     * There can exist only one pipeline for each grid item. If the grid item is
     * in a ViewHolder, its associated pipeline is in the ViewHolder. This special
     * slot typically holds an ImageProcessPipeline that hasn't been associated to
     * any ViewHolder yet. Most likely it's the first CoverView, about to be
     * rendered for the first time.
     */
    private T zeroItem;
    /**
     * Cancelled only by reset(true) or when its input no longer matches zeroItem. Recycling and
     * onViewDestroy leave it running.
     */
    private ImageProcessPipeline<T> zeroPipeline;
    /**
     * getView takes pipelines out of this cache. A miss means the pipeline was evicted and a new
     * one is created.
     */
    private PipelineLruCache<T> cache;
    protected PlaceHolderHelper placeHolderHelper;

	/*
     * the class responsible for creating the actual imageview
	 */
    protected CoverViewInterface coverViewFactory = new MediaItemCoverViewFactory();

    /*
     * The loading status of a grid component. It remembers all the ViewHolders that are
     * currently visible.
     */
    private GridStatus loadingStatusTracker;

    /**
     * The size of each cover view.
     */
    protected int boundingSize;
    protected ImageProcessPipelineFactory<T> pipelineFactory;

    /**
     * Create a cover view for an item.
     * The actual creation of the view is done by this.coverViewFactory.
     *
     * @param viewHolder
     *            The persistables view holder
     * @param item
     *            The item of which we want to create a view for
     * 
     * @return A view of the item
     */
    public View createCoverView(ViewHolder<T> viewHolder, T item) {
    	// boundingSize and context must be set before the first getView. item is not used here.
    	return this.coverViewFactory.createCoverView(this.context, viewHolder, this.boundingSize);
    }
    
    /**
     * Binds item to a cell, reusing forRecycling when non-null. A recycled view's tag must be the
     * ViewHolder set by createCoverView. The old pipeline's callback is removed before the new one
     * is attached, so a stale pipeline never updates a holder now showing another item.
     */
    @Override
    public View getView(T item, View forRecycling) {
        TimeTracker.log("getView");
        ViewHolder viewHolder;
        ImageProcessPipeline<T> pipeline = null;

        // Only the first item after construction or reset becomes zeroItem. Its pipeline lives
        // outside the cache.
        if (this.zeroItem == null) {
            // Feed zeroItem for starting with a cached zeroPipeline on time.
            this.zeroItem = item;
            // zeroItem and zeroPipeline should always be consistent. If a status
            // change occurs in the middle of initialization and the pipeline is
            // developed out of that intermediate status, destroy and recreate it.
            if (this.zeroPipeline != null) {
                T zeroPipelineItem = this.zeroPipeline.getInput();

                if (!sameItem(this.zeroItem, zeroPipelineItem)) {
                    this.zeroPipeline.cancel();
                    this.zeroPipeline = null;
                }
            }

            // Setting pipeline here marks it as freshly created for zeroItem, so the binding step
            // below skips the cache.
            if (this.zeroPipeline == null) {
                this.zeroPipeline = createNewPipeline(item);
                pipeline = this.zeroPipeline;
            }
        }

        // New cell. The holder becomes the view tag inside createCoverView.
        if (forRecycling == null) {
            loggerHolderCount++;
            viewHolder = createViewHolder();
            forRecycling = createCoverView(viewHolder, item);
        } else {
            viewHolder = (ViewHolder) forRecycling.getTag();

            // If the same component is about to be reused for rendering a different
            // MediaItem we should clear its pipeline. It is important though that
            // this operation doesn't interfere with any scrolling on zeroItem, as
            // the first CoverView will most likely be at (0, 0) when the user scrolls
            // at the top.
            if (viewHolder.pipeline != null) {
                T pipelineItem = (T) viewHolder.pipeline.getInput();

                // Before clearing out the pipeline, make sure the callbacks of this
                // pipeline do not call the recycled view holder.
                viewHolder.pipeline.removeCallback(viewHolder);

                // Same item: keep the running pipeline. Its callback is added back below.
                if (!sameItem(pipelineItem, item)) {
                    // If viewHolder.pipeline is used by the zeroItem, don't cancel it.
                    if (!sameItem(pipelineItem, this.zeroItem)) {
                        viewHolder.pipeline.cancel();
                    }

                    viewHolder.pipeline = null;
                }
            }
        }

        // This is a set, so rebinding the same holder adds no duplicate. reset clears it.
        this.loadingStatusTracker.visibleList.add(viewHolder);

        displayLabel(item, viewHolder);

        // A cancelled pipeline is replaced just like a missing one.
        if (viewHolder.pipeline == null || viewHolder.pipeline.isCancelled()) {
            if (pipeline == null) {
                // Items matching zeroItem share zeroPipeline instead of going through the cache.
                if (!sameItem(item, this.zeroItem)) {
                    // Get pipeline from cache or create a new one
                    pipeline = this.cache.remove(item);
                    // Pipeline will be null if it was evicted from cache
                    if (pipeline == null) {
                        pipeline = createNewPipeline(item);
                    }
                } else {
                    pipeline = this.zeroPipeline;
                }
            }

            viewHolder.pipeline = pipeline;
        }

        // Added on every bind because the callback was removed above when the holder was recycled.
        viewHolder.pipeline.addCallback(viewHolder);
        viewHolder.pipeline.start();

        return forRecycling;
    }

    /**
     * Subclasses override this to return holders with extra fields.
     */
    protected ViewHolder<T> createViewHolder() {
        return new ViewHolder<T>(this.placeHolderHelper);
    }

    // callback applied while binding the data to the view
    protected void displayLabel(T item, ViewHolder viewHolder) {
    }

    // =================================================================================================================
    // / PIPELINE FACTORY
    // =================================================================================================================

    private ImageProcessPipeline<T> createNewPipeline(T item) {
        return this.pipelineFactory.createNewPipeline(item);
    }

    /**
     * Two nulls match and a single null never does. Otherwise items match when their object ids
     * match. Subclasses may compare more fields.
     */
    public boolean sameItem(T first, T second) {
        if (first != second) {
            if (first == null || second == null) {
                return false;
            }

            if (first.getObjectId() != second.getObjectId()) {
                return false;
            }
        }

        return true;
    }

    // =================================================================================================================
    // / INITIALIZATION
    // =================================================================================================================

    public final void reset(boolean destroyPipelines) {
        // Without destroyPipelines the old zeroPipeline survives. The next getView keeps it if its
        // input matches the new first item and cancels it otherwise.
        this.loadingStatusTracker.visibleList.clear();
        this.zeroItem = null;
        this.cache.evictAll();
        
        if (destroyPipelines) {
            // This takes care of the zeroPipeline not being in the cache.
            if (this.zeroPipeline != null) {
                this.zeroPipeline.cancel();
                this.zeroPipeline = null;
            }
        }
    }

    // =================================================================================================================
    // / DESTROY
    // =================================================================================================================

    public final void onViewDestroy(View view) {
        // Views without a ViewHolder tag are ignored. The zero pipeline is left running because it
        // may be bound again.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // if there is a viewHolder/pipeline inside and it's not zeroing we cancel it
        if (viewHolder != null && viewHolder.pipeline != null && viewHolder.pipeline != this.zeroPipeline) {
            viewHolder.pipeline.cancel();
        }
    }

    // =================================================================================================================
    // / DEPENDENCY INJECTION SECTION
    // =================================================================================================================

    public void setContext(Context context) {
        this.context = context;
    }

    public void setBoundingSize(int size) {
        this.boundingSize = size;
    }

    public final void setPipelineCache(PipelineLruCache<T> pipelineCache) {
        this.cache = pipelineCache;

    }

    public final void setLoadingStatusTracker(GridStatus loadingStatusTracker) {
        this.loadingStatusTracker = loadingStatusTracker;
    }

    public final void setPlaceHolderHelper(PlaceHolderHelper placeHolderHelper) {
        this.placeHolderHelper = placeHolderHelper;
    }

    public final void setPipelineFactory(ImageProcessPipelineFactory factory) {
        this.pipelineFactory = factory;
    }

    // ================================
    // CONCRETE FACTORY CLASSES TO BUILD THE COVERS
    //=================================

    // ======================================================================
	// MediaItem Cover Factory
	// ======================================================================

    /**
     * Concrete factory that creates CoverView for MediaItems.
     */
    private final class MediaItemCoverViewFactory extends AbstractCoverViewFactory implements CoverViewInterface {

        @Override
        public final View createCoverView(Context context, ViewHolder viewHolder, int size) {
            FrameLayout coverView = new FrameLayout(context);
            // Square cell of size by size. The image goes in first, then the play overlay, which
            // stays hidden until shown. The holder is stored as the view tag, which getView reads
            // back on recycling.
            coverView.setLayoutParams(new AbsListView.LayoutParams(size, size));

            addImageView(context, coverView, viewHolder);

            View videoPlayView = View.inflate(context, R.layout.video_play_overlay_icon, null);
            videoPlayView.setVisibility(View.INVISIBLE);
            coverView.addView(videoPlayView);
            viewHolder.videoPlayOverlay = videoPlayView;

            coverView.setTag(viewHolder);
            return coverView;
        }        
    }
}
