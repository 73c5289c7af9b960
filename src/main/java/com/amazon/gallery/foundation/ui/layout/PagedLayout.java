/*
 * Lays out items in pages of itemsPerPage() items, built lazily as a doubly linked chain around
 * currentPage, with each new page placed edge to edge against its neighbour along the scroll axis.
 * Layout passes walk the chain forward or backward while a page's far edge is still inside a cache
 * window, which is the visible rect stretched by a factor. Each page walked is merged into
 * layoutBounds, and reaching the first or last page is recorded so that getLayoutBounds can fix
 * those edges. Scrolling recomputes the current page, preloads textures ahead of it and discards
 * the items of pages that fall outside the window behind it. bringToView jumps to any item by
 * building a fresh page at that item. currentPage must be set by layout() or bringToView before
 * ensureLayout or a translation pass runs.
 */
package com.amazon.gallery.foundation.ui.layout;

import android.graphics.PointF;
import android.graphics.RectF;

import com.amazon.gallery.foundation.utils.DebugAssert;

import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Logic controlling the laying out of sets of items in pages.
 */
public abstract class PagedLayout extends Layout {
    /**
     * Used to do page-wise layout.
     */
    final class LayoutPage {
        final int index;
        /**
         * Half-open item range: with 20 items per page and 45 items, page 2 gets startIndex 40 and
         * endIndex 45, so the last page may hold fewer items.
         */
        final int startIndex;
        final int endIndex;
        /**
         * Comes from the layout(startIndex, endIndex) call and is later shifted by translate so
         * that it abuts its neighbour.
         */
        final RectF bounds;
        /**
         * Neighbour links are filled lazily by nextPage()/prevPage() and cut by discard; null
         * means not built yet or detached.
         */
        LayoutPage prevPage;
        LayoutPage nextPage;

        LayoutPage(int index) {
            this.index = index;
            startIndex = this.index * itemsPerPage();
            endIndex = Math.min(startIndex + itemsPerPage(), layoutItems.getItemCount());
            bounds = layout(startIndex, endIndex);
            prevPage = null;
            nextPage = null;
        }

        /**
         * Returns the linked next page, building it on first use unless this is the last page, in
         * which case it returns null.
         */
        final LayoutPage nextPage() {
            if (nextPage == null && !isLastPage()) {
                nextPage = new LayoutPage(index + 1);
                nextPage.prevPage = this;
                if (scrollDirection == ScrollDirection.VERTICAL) {
                    // Moves the new page so its leading edge sits on this page's trailing edge:
                    // with clientRect.top 0 and this page ending at 1000, a next page laid out at
                    // 0..1000 moves to 1000..2000.
                    nextPage.translate(0, bounds.bottom - clientRect.top);
                } else {
                    nextPage.translate(bounds.right - clientRect.left, 0);
                }
            }
            return nextPage;
        }

        final LayoutPage prevPage() {
            if (prevPage == null && !isFirstPage()) {
                prevPage = new LayoutPage(index - 1);
                prevPage.nextPage = this;
                if (scrollDirection == ScrollDirection.VERTICAL) {
                    // The offset this.top - prev.bottom - prev.top + clientRect.top puts the new
                    // page's bottom on this page's top: with clientRect.top 100, a prev page laid
                    // out at 100..1100 and this page starting at 2100, the offset is 1000 and the
                    // page lands at 1100..2100.
                    prevPage.translate(0, bounds.top - prevPage.bounds.bottom
                            - prevPage.bounds.top + clientRect.top);
                } else {
                    prevPage.translate(bounds.left - prevPage.bounds.right
                            - prevPage.bounds.left + clientRect.left, 0);
                }
            }
            return prevPage;
        }

        /**
         * Detaches this page from the side opposite to direction, then walks in direction,
         * discarding each page's items and cutting the link behind it, so this page and every page
         * beyond it in that direction leave the chain.
         */
        final void discard(LayoutDirection direction) {
            LayoutPage page = this;
            do {
                DebugAssert.assertTrue(direction != LayoutDirection.BOTH);
                if (direction == LayoutDirection.FORWARD) {
                    if (page.prevPage != null) {
                        page.prevPage.nextPage = null;
                        page.prevPage = null;
                    }
                } else {
                    if (page.nextPage != null) {
                        page.nextPage.prevPage = null;
                        page.nextPage = null;
                    }
                }

                // The range is recomputed from index and the current item count instead of being
                // read from startIndex/endIndex.
                int startIndex = page.index * itemsPerPage();
                int endIndex = Math.min(startIndex + itemsPerPage(), layoutItems.getItemCount());
                for (int i = startIndex; i < endIndex; i++) {
                    layoutItems.discardItem(i);
                }
                if (direction == LayoutDirection.FORWARD) {
                    if (page.nextPage != null) {
                        page = page.nextPage;
                    } else {
                        page = null;
                    }
                } else {
                    if (page.prevPage != null) {
                        page = page.prevPage;
                    } else {
                        page = null;
                    }
                }
            } while (page != null);
        }

        /**
         * A page with a linked next page is never last; otherwise it is last when its range
         * reaches the item count, e.g. 20 per page and 45 items makes page 2 last (60 >= 45) but
         * not page 1 (40 < 45).
         */
        final boolean isLastPage() {
            return (nextPage == null && ((index + 1) * itemsPerPage() >= layoutItems
                    .getItemCount()));
        }

        final boolean isFirstPage() {
            return index == 0;
        }

        /**
         * Shifts the bounds and every item of the page that exists by the same amount, so they
         * stay aligned.
         */
        private void translate(float x, float y) {
            bounds.offset(x, y);
            for (int i = startIndex; i < endIndex; i++) {
                LayoutItem item = layoutItems.getItem(i);
                if (item != null) {
                    item.translate(x, y);
                }
            }
        }

        @Override
        public final String toString() {
            return new ToStringBuilder(this).append("index", index)
                                            .append("bounds", bounds)
                                            .append("nextPage", nextPage)
                                            .append("prevPage", prevPage)
                                            .toString();
        }

        /**
         * Pre-load all the items on the page.
         */
        public final void preload() {
            for (int i = startIndex; i < endIndex; i++) {
                LayoutItem item = layoutItems.getItem(i);
                if (item != null) {
                    item.loadTexture(LayoutItem.LoadReason.FOR_PRELOAD);
                }
            }
        }
    }

    /** Logging tag. */
    private static final String TAG = PagedLayout.class.getName();

    /** Whether the first page has been loaded. */
    private boolean firstPagedLoaded = false;

    /** Whether the last page has been loaded. */
    private boolean lastPagedLoaded = false;

    /** The current layout page. */
    private LayoutPage currentPage;

    /**
     * The scale factor of the front distance cache window to the size of visible rect.
     */
    private float forwardCacheWindowFactor = 2.0F;

    /**
     * The scale factor of the reverse distance cache window to the size of visible rect.
     */
    private float reverseCacheWindowFactor = 1.0F;

    /** How many pages are allowed to used for pre-load. */
    private int numberPagesToPreload = 0;

    /**
     * This flag is used to decide whether we should immediately load the textures at the layout stage.
     */
    private boolean isEagerInitMode = true;

    /**
     * Whether this layout has been done.
     */
    private boolean isLayouted = false;

    /**
     * Subclasses must return a positive number indicating how many items are laid out per page.
     */
    protected abstract int itemsPerPage();

    /**
     * Enables pre-loading pages.
     */
    public final void setNumberPagesToPreload() {
        // Until this is called the count is 0 and preload(...) loads nothing; afterwards up to 3
        // pages are preloaded per call.
        numberPagesToPreload = 3;
    }

    /**
     * This method sets the scroll distance window size in the referred direction to the size of
     * visible rect. This scroll distance window is computed durning layout and used to decide
     * whether creating the next page (if scroll direction is forward).
     *
     * @param factor
     *            the scale factor of the front distance cache window to the size of visible rect.
     */
    public final void setForwardCacheWindowFactor(final float factor) {
        // Factors below 1 are rejected; with factor 2 and a visible height of 800, the forward
        // window reaches 1600 past the visible bottom.
        if (factor < 1.0f) {
            throw new IllegalArgumentException();
        }
        forwardCacheWindowFactor = factor;
    }

    /**
     * This method sets the scroll distance window size in the referred direction to the size of
     * visible rect. This scroll distance window is computed durning layout and used to decide
     * whether creating the next page (if scroll direction is reverse).
     *
     * @param factor
     *            the scale factor of the reverse distance cache window to the size of visible rect.
     */
    public final void setReverseCacheWindowFactor(final float factor) {
        // Same lower bound as the forward factor; the reverse window pulls the visible rect's near
        // edge back by size times this factor.
        if (factor < 1.0f) {
            throw new IllegalArgumentException();
        }
        reverseCacheWindowFactor = factor;
    }

    @Override
    public final void layout() {
        // Restarts from page 0: layoutBounds is seeded with the client rect and grown by the first
        // page, which also sets firstPagedLoaded.
        layoutBounds = new RectF(clientRect);
        currentPage = new LayoutPage(0);
        expandLayoutBounds(currentPage);

        // The translation is set up before preloading; while numberPagesToPreload is 0 the preload
        // only notifies visible-item changes.
        initTranslation();
        preload(currentPage, LayoutDirection.FORWARD);
    }

    @Override
    public final void ensureLayout() {
        super.ensureLayout();

        // Lay out around the currently visible rect in both directions.
        final PointF translation = new PointF();
        // Offsetting clientRect by the negated translation gives the visible rect in content
        // coordinates.
        layoutItems.getTranslation(translation);
        final RectF visibleRect = new RectF(clientRect);
        visibleRect.offset(-translation.x, -translation.y);
        // The forward pass builds pages ahead of currentPage and its result is dropped; the
        // reverse pass starts from the same currentPage and picks the new current page.
        layout(visibleRect, LayoutDirection.FORWARD);
        currentPage = layout(visibleRect, LayoutDirection.REVERSE);

        layoutItems.commit();

        isLayouted = true;
    }

    @Override
    public void bringToView(final int index, final float offset) {
        final boolean postLayout;
        final boolean preLayout;
        if (currentPage != null) {
            // If the item lies inside the pages already built, only scrolling is needed and the
            // chain is kept.
            final int firstComputedIndex = firstComputedIndex();
            final int lastComputedLayoutIndex = lastComputedLayoutIndex();
            if (index >= firstComputedIndex && index < lastComputedLayoutIndex) {
                bringToView(layoutItems.getItem(index), offset);
                return;
            } else {
                // Otherwise the items of every built page are discarded, and the old chain is no
                // longer reachable once currentPage is replaced below.
                for (int i = firstComputedIndex; i < lastComputedLayoutIndex; i++) {
                    layoutItems.discardItem(i);
                }
            }
        }
        // Integer division picks the page holding the item: with 20 per page, index 45 gives page
        // 2 (items 40..59).
        final int pageIndex = index / itemsPerPage();
        currentPage = new LayoutPage(pageIndex);

        // Only page 0 seeds layoutBounds with the whole client rect. Other pages start from a
        // 1-unit strip along the top edge (viewport taller than wide) or the left edge
        // (otherwise), and the page's bounds are then merged in.
        if (currentPage.isFirstPage()) {
            layoutBounds = new RectF(clientRect);
        } else {
            // Non-zero start page. Initial layout bounds depend on the viewport orientation.
            float viewportHeight = clientRect.height();
            float viewportWidth = clientRect.width();
            if (viewportHeight > viewportWidth) { // Vertical viewport
                layoutBounds = new RectF(clientRect.left, clientRect.top, clientRect.right,
                        clientRect.top + 1);
            } else { // Horizontal viewport
                layoutBounds = new RectF(clientRect.left, clientRect.top, clientRect.left + 1,
                        clientRect.bottom);
            }
        }
        expandLayoutBounds(currentPage);
        // Before any layout pass has run, the item is scrolled to before ensureLayout; once a pass
        // has run, it is scrolled to after ensureLayout.
        if (!isLayouted) {
            preLayout = true;
            postLayout = false;
        } else {
            preLayout = false;
            postLayout = true;
        }

        if (preLayout) {
            bringToView(layoutItems.getItem(index), offset);
        }
        ensureLayout();
        if (postLayout) {
            bringToView(layoutItems.getItem(index), offset);
        }
        // Preloads both ways from the new current page, limited to pages that are already linked.
        preload(currentPage, LayoutDirection.FORWARD);
        preload(currentPage, LayoutDirection.REVERSE);
    }

    /**
     * Walks nextPage links to the furthest built page and returns its endIndex, which is
     * exclusive; returns 0 when there is no current page.
     */
    private int lastComputedLayoutIndex() {
        final int lastComputedLayoutIndex;
        if (currentPage == null) {
            lastComputedLayoutIndex = 0;
        } else {
            int lastComputedIndex = currentPage.endIndex;
            LayoutPage p = currentPage.nextPage;
            while (p != null) {
                lastComputedIndex = p.endIndex;
                p = p.nextPage;
            }
            lastComputedLayoutIndex = lastComputedIndex;
        }
        return lastComputedLayoutIndex;
    }

    /**
     * Mirrors lastComputedLayoutIndex along prevPage links and returns the earliest startIndex;
     * linked pages 2..4 with 20 per page give 40.
     */
    private int firstComputedIndex() {
        final int firstComputedIndex;
        if (currentPage == null) {
            firstComputedIndex = 0;
        } else {
            int cachedFirstComputedIndex = currentPage.startIndex;
            LayoutPage p = currentPage.prevPage;
            while (p != null) {
                cachedFirstComputedIndex = p.startIndex;
                p = p.prevPage;
            }
            firstComputedIndex = cachedFirstComputedIndex;
        }
        return firstComputedIndex;
    }

    /**
     * @param index
     *            index to test
     * @return true if the given index is in a computed layout page.
     */
    public final boolean hasIndexComputed(final int index) {
        // Half-open test, so lastComputedLayoutIndex itself counts as not computed.
        return (index >= firstComputedIndex() && index < lastComputedLayoutIndex());
    }

    /**
     * Jumps to the item with eager mode off, so cache windows shrink to the visible rect and
     * nothing is preloaded. Eager mode is restored before fakeTranslation.
     */
    @Override
    public final synchronized void layout(int index, float offset) {
        // bring the specified item into view without eager texture loading
        isEagerInitMode = false;
        bringToView(index, offset);
        isEagerInitMode = true;
        fakeTranslation();
    }

    /**
     * Shifts the visible rect by the negated translation along the scroll axis only, runs the
     * forward and/or reverse pass, and commits once. It then marks the layout as done, so later
     * bringToView calls scroll after ensureLayout.
     */
    @Override
    public final synchronized void layoutTranslation(float x, float y, LayoutDirection direction) {
        RectF translatedVisibleRect = new RectF(clientRect);
        if (scrollDirection == ScrollDirection.VERTICAL) {
            translatedVisibleRect.offset(0, -y);
        } else {
            translatedVisibleRect.offset(-x, 0);
        }
        if (direction == LayoutDirection.BOTH) {
            layoutTranslationHelper(translatedVisibleRect, LayoutDirection.FORWARD);
            layoutTranslationHelper(translatedVisibleRect, LayoutDirection.REVERSE);
        } else {
            layoutTranslationHelper(translatedVisibleRect, direction);
        }
        layoutItems.commit();

        isLayouted = true;
    }

    /**
     * Runs a pass in one direction. Only when that pass moves currentPage does it preload ahead in
     * that direction and trim pages on the opposite side.
     */
    private void layoutTranslationHelper(final RectF visibleRect, final LayoutDirection direction) {
        DebugAssert.assertTrue(direction != LayoutDirection.BOTH);
        LayoutPage oldCurrentPage = currentPage;
        LayoutPage newCurrentPage = layout(visibleRect, direction);
        if (newCurrentPage != oldCurrentPage) {
            // scrolled to a new current page
            // make sure preloads for this and succeeding pages happen
            currentPage = newCurrentPage;
            preload(currentPage, direction);

            // Pages are trimmed on the side the scroll moved away from, measured against that
            // side's cache window.
            final LayoutDirection discardDirection = (direction == LayoutDirection.FORWARD) ? LayoutDirection.REVERSE
                    : LayoutDirection.FORWARD;
            DebugAssert.assertTrue(discardDirection != LayoutDirection.BOTH);
            RectF scrollWindow;
            if (discardDirection == LayoutDirection.FORWARD) {
                scrollWindow = getForwardCacheWindow(visibleRect);
            } else {
                scrollWindow = getReverseCacheWindow(visibleRect);
            }
            // Walks from the current page toward the trimmed side. The first page whose near edge
            // no longer overlaps the window is discarded with every page beyond it, and the walk
            // stops. For a vertical forward scroll with visible top 3000, height 800 and reverse
            // factor 1, the window top is 2200, so a page with bottom 2000 is discarded.
            LayoutPage page = currentPage;
            while (page != null) {
                boolean isPageCloseToCacheWindow = false;
                if (discardDirection == LayoutDirection.FORWARD) {
                    if (scrollDirection == ScrollDirection.HORIZONTAL) {
                        isPageCloseToCacheWindow = scrollWindow.right > page.bounds.left;
                    } else {
                        isPageCloseToCacheWindow = scrollWindow.bottom > page.bounds.top;
                    }
                } else {
                    if (scrollDirection == ScrollDirection.HORIZONTAL) {
                        isPageCloseToCacheWindow = scrollWindow.left < page.bounds.right;
                    } else {
                        isPageCloseToCacheWindow = scrollWindow.top < page.bounds.bottom;
                    }
                }
                if (!isPageCloseToCacheWindow) {
                    page.discard(discardDirection);
                    return;
                }
                if (discardDirection == LayoutDirection.FORWARD) {
                    page = page.nextPage;
                } else {
                    page = page.prevPage;
                }
            }
        }
    }

    /**
     * Preloads up to numberPagesToPreload pages, starting with page itself and following existing
     * links only, so no pages are built. With the count at 3, the post-increment allows exactly
     * three iterations. notifyVisibleItemsChanged runs even when nothing was preloaded.
     */
    private void preload(LayoutPage page, final LayoutDirection direction) {
        int i = 0;
        DebugAssert.assertTrue(direction != LayoutDirection.BOTH);
        while (isEagerInitMode && page != null && i++ < numberPagesToPreload) {
            page.preload();
            switch (direction) {
            case FORWARD:
                page = page.nextPage;
                break;
            case REVERSE:
                page = page.prevPage;
                break;
            default:
                page = null;
                break;
            }
        }
        notifyVisibleItemsChanged();
    }

    /**
     * Edges count as present once page 0 (nearest) or the last page (farther) has been merged into
     * layoutBounds.
     */
    @Override
    protected final boolean hasNearestEdgeAround() {
        return firstPagedLoaded;
    }

    @Override
    protected final boolean hasFartherEdgeAround() {
        return lastPagedLoaded;
    }

    /**
     * The base setup runs with eager mode off, so any pass it triggers uses the bare visible rect
     * and skips preloading. Afterwards a forward pass at zero translation is handed to
     * layoutThread.
     */
    @Override
    public final void initTranslation() {
        isEagerInitMode = false;
        super.initTranslation();
        isEagerInitMode = true;
        layoutThread.process(this, 0, 0, LayoutDirection.FORWARD);
    }

    /**
     * Cross-axis edges are always fixed. Along the scroll axis, the start edge is fixed only after
     * page 0 was merged and the end edge only after the last page; fixedEdges is added to, not
     * cleared.
     */
    @Override
    public final void getLayoutBounds(RectF outBounds, Set<LayoutEdge> fixedEdges) {
        outBounds.set(layoutBounds);
        if (scrollDirection == ScrollDirection.HORIZONTAL) {
            fixedEdges.add(LayoutEdge.TOP);
            fixedEdges.add(LayoutEdge.BOTTOM);
            if (firstPagedLoaded) {
                fixedEdges.add(LayoutEdge.LEFT);
            }
            if (lastPagedLoaded) {
                fixedEdges.add(LayoutEdge.RIGHT);
            }
        } else {
            fixedEdges.add(LayoutEdge.LEFT);
            fixedEdges.add(LayoutEdge.RIGHT);
            if (firstPagedLoaded) {
                fixedEdges.add(LayoutEdge.TOP);
            }
            if (lastPagedLoaded) {
                fixedEdges.add(LayoutEdge.BOTTOM);
            }
        }
    }

    /**
     * Grows layoutBounds by the page and sets the first/last flags; merging a last page also adds
     * the soft-key bar size.
     */
    private void expandLayoutBounds(LayoutPage page) {
        layoutBounds.union(page.bounds);
        if (page.isFirstPage()) {
            firstPagedLoaded = true;
        }
        if (page.isLastPage()) {
            lastPagedLoaded = true;
            addSoftkeyBarSize();
        }
    }

    /**
     * Extends the chain from currentPage in one direction while the page's far edge is inside the
     * cache window and the items have not run out, merging each new page into layoutBounds. It
     * returns the page holding the visible rect's leading edge. Example: pages 1000 high, current
     * page 0..1000, visible top 1500, height 800, forward factor 2 gives window bottom 3900. Pages
     * to 4000 are built, page 1 is returned, and 4000 > 3900 stops the walk.
     */
    private LayoutPage layout(final RectF visibleRect, final LayoutDirection direction) {
        DebugAssert.assertTrue(direction != LayoutDirection.BOTH);
        RectF isDoForward = null;
        if (direction == LayoutDirection.FORWARD) {
            isDoForward = getForwardCacheWindow(visibleRect);
        } else {
            isDoForward = getReverseCacheWindow(visibleRect);
        }
        final RectF scrollWindow = isDoForward;
        LayoutPage initialPage = currentPage;
        LayoutPage page = currentPage;
        while (true) {
            if (direction == LayoutDirection.FORWARD) {
                if (page.isLastPage()) {
                    break;
                }
            } else {
                if (page.isFirstPage()) {
                    break;
                }
            }
            boolean isPageInSightWindow = false;
            if (direction == LayoutDirection.FORWARD) {
                if (scrollDirection == ScrollDirection.HORIZONTAL) {
                    isPageInSightWindow = scrollWindow.right > page.bounds.right;
                } else {
                    isPageInSightWindow = scrollWindow.bottom > page.bounds.bottom;
                }
            } else {
                if (scrollDirection == ScrollDirection.HORIZONTAL) {
                    isPageInSightWindow = scrollWindow.left < page.bounds.left;
                } else {
                    isPageInSightWindow = scrollWindow.top < page.bounds.top;
                }
            }
            if (!isPageInSightWindow) {
                break;
            }
            if (direction == LayoutDirection.FORWARD) {
                // nextPage()/prevPage() reuse an already linked page, so repeated passes do not
                // rebuild pages.
                page = page.nextPage();
            } else {
                page = page.prevPage();
            }
            expandLayoutBounds(page);
            // The candidate advances to the newest page whenever the visible rect starts past the
            // candidate's far edge, or before its near edge when walking in reverse.
            boolean isSamePageInVisibleRect = false;
            if (direction == LayoutDirection.FORWARD) {
                if (scrollDirection == ScrollDirection.HORIZONTAL) {
                    isSamePageInVisibleRect = visibleRect.left > initialPage.bounds.right;
                } else {
                    isSamePageInVisibleRect = visibleRect.top > initialPage.bounds.bottom;
                }
            } else {
                if (scrollDirection == ScrollDirection.HORIZONTAL) {
                    isSamePageInVisibleRect = visibleRect.left < initialPage.bounds.left;
                } else {
                    isSamePageInVisibleRect = visibleRect.top < initialPage.bounds.top;
                }
            }
            if (isSamePageInVisibleRect) {
                initialPage = page;
            }
        }
        return initialPage;
    }

    /**
     * Copies the visible rect and, in eager mode only, pushes its far edge along the scroll axis
     * by size times forwardCacheWindowFactor; otherwise the window equals the visible rect.
     */
    private RectF getForwardCacheWindow(final RectF visibleRect) {
        final RectF scrollWindow = new RectF(visibleRect);
        if (isEagerInitMode) {
            if (scrollDirection == ScrollDirection.HORIZONTAL) {
                scrollWindow.right += visibleRect.width() * forwardCacheWindowFactor;
            } else {
                scrollWindow.bottom += visibleRect.height() * forwardCacheWindowFactor;
            }
        }
        return scrollWindow;
    }

    /**
     * Same as the forward window but pulls the near edge back by size times
     * reverseCacheWindowFactor, e.g. top 3000, height 800 and factor 1 give 2200.
     */
    private RectF getReverseCacheWindow(final RectF visibleRect) {
        final RectF scrollWindow = new RectF(visibleRect);
        if (isEagerInitMode) {
            if (scrollDirection == ScrollDirection.HORIZONTAL) {
                scrollWindow.left -= visibleRect.width() * reverseCacheWindowFactor;
            } else {
                scrollWindow.top -= visibleRect.height() * reverseCacheWindowFactor;
            }
        }
        return scrollWindow;
    }

    /**
     * Builds or returns the neighbour of currentPage without merging it into layoutBounds; BOTH
     * does nothing, and currentPage must not be null.
     */
    protected final void prelayoutPage(final LayoutDirection direction) {
        if (direction == LayoutDirection.FORWARD) {
            currentPage.nextPage();
        } else if (direction == LayoutDirection.REVERSE) {
            currentPage.prevPage();
        }
    }
}
