/*
 * Scroll and recycler listener for an AbsListView grid. It starts image pipelines for a few items
 * just beyond the visible range in the direction the user scrolls. Pipelines are looked up in the
 * shared PipelineLruCache by adapter item, and a new one is made with the cache's factory when
 * none is found. loadRange and previousLoadRange track the last range that led to a prefetch. When
 * a view is recycled, its holder is removed from the visible list, detached from its pipeline and
 * its image is cleared.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.gallery.widget.GridStatus;
import com.amazon.gallery.framework.gallery.widget.ViewHolder;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipeline;
import com.amazon.sau.IndexRange;

public class CachePolicy<T> implements AbsListView.OnScrollListener, AbsListView.RecyclerListener {
    private static final String TAG = CachePolicy.class.getName();

    protected final PipelineLruCache cache;
    protected final BaseAdapter adapter;
    private final GridStatus<T> statusTracker;
    /**
     * Static, so each new CachePolicy overwrites the preload size used by every other instance.
     */
    private static int PRE_LOAD_SIZE = 3;

    private final IndexRange loadRange = new IndexRange();
    private final IndexRange previousLoadRange = new IndexRange();

    /**
     * Throws IllegalArgumentException when any reference is null or preloadSize is zero or less.
     */
    public CachePolicy(PipelineLruCache cache, BaseAdapter adapter, int preloadSize, GridStatus<T> statusTracker) {
        if (cache == null
                || adapter == null
                || statusTracker == null
                || preloadSize <= 0) {
            throw new IllegalArgumentException("Arguments must be non-null and numColumns must be > 0");
        }
        this.cache = cache;
        this.adapter = adapter;
        CachePolicy.PRE_LOAD_SIZE = preloadSize;
        this.statusTracker = statusTracker;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int newState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount != 0) {
            final int currentFirstPos = view.getFirstVisiblePosition();
            final int currentLastPos = view.getLastVisiblePosition();

            this.loadRange.set(currentFirstPos, currentLastPos);
            // Nothing happens while the first and last visible positions stay the same.
            if (!this.loadRange.equals(this.previousLoadRange)) {
                int prefetchStart = 0, prefetchEnd = 0;

                // Scrolling down: with previous range 10..19, current 12..21 and PRE_LOAD_SIZE 3,
                // items 22..24 are prefetched, and prefetchEnd is cut to the last adapter index.
                if (this.loadRange.end > this.previousLoadRange.end) {
                    prefetchStart = currentLastPos + 1; // prefetch only items which haven't been loaded on a previous step
                    prefetchEnd = currentLastPos + (PRE_LOAD_SIZE);
                    if (prefetchEnd > (totalItemCount - 1))
                        prefetchEnd = totalItemCount - 1;
                } else if (this.loadRange.start < this.previousLoadRange.start) {
                    // Scrolling up: with previous 10..19 and current 8..17, items 5..7 are
                    // prefetched, and prefetchStart is raised to 0 at the top.
                    prefetchStart = currentFirstPos - (PRE_LOAD_SIZE);
                    prefetchEnd = currentFirstPos - 1;
                    if (prefetchStart <= 0)
                        prefetchStart = 0;
                } else {
                    // This return also skips the previousLoadRange update below, so the next call
                    // still compares against the last range that grew.
                    return; // the visible range did not grow in either direction
                }

                // The loop does not run when the range sits at the end, e.g. last visible 49 of 50
                // items gives start 50 and end 49.
                if (prefetchStart <= prefetchEnd) {
                    for (int i = prefetchStart; i <= prefetchEnd; i++) {
                        T item = (T) adapter.getItem(i);
                        DebugAssert.assertTrue(item != null, "Item is null during prefetch");
                        if (item != null) {
                            ImageProcessPipeline pipeline = (ImageProcessPipeline) cache.get(item);
                            if (pipeline == null) {
                                pipeline = cache.pipelineFactory.createNewPipeline(item);
                                cache.put(item, pipeline);
                            }
                            // start runs for cached pipelines as well as new ones, so what a
                            // repeated start does is up to ImageProcessPipeline.
                            pipeline.start();
                        }
                    }
                }

                if (this.loadRange == null) {
                    this.previousLoadRange.set(0, 0);
                } else {
                    // Saves the current range as the base for the next direction check.
                    this.previousLoadRange.set(this.loadRange.start, this.loadRange.end);
                }
            }
        }
    }


    /**
     * After a reset both ranges are 0..0, so a first scroll showing 0..9 counts as growing
     * downward and prefetches from 10.
     */
    public final void reset() {
        loadRange.set(0, 0);
        previousLoadRange.set(0, 0);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // The view's tag must be a ViewHolder or null; a view without a holder is skipped.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder != null) {
            statusTracker.visibleList.remove(viewHolder);
            if (viewHolder.pipeline != null) {
                viewHolder.detachFromCurrentPipeline();
            }
            if (viewHolder.imageView != null) {
                // Clears the image so a recycled view does not show its old picture while it waits
                // for a new one.
                viewHolder.imageView.setImageDrawable(null);
            }
        }
    }
}
