package com.amazon.gallery.framework.screensaver;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutItemList;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;
import com.amazon.gallery.foundation.ui.layout.mosaic.ImageEater;
import com.amazon.gallery.foundation.ui.layout.mosaic.MosaicGenerator;
import com.amazon.gallery.foundation.ui.layout.mosaic.RootImageEater;
import com.amazon.gallery.foundation.ui.layout.mosaic.SplitDimension;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of 23 consecutive collection indices, laid out by a shared static generator. Indices
 * past either end of the collection wrap around, so pages may repeat items.
 */
public class MosaicPage {
    private static final String TAG = MosaicPage.class.getName();

    /**
     * For layout calculation in the mosaic screen saver. MosaicPages are generated in strict alignment with these
     * boundaries. Can be static because we choose not to vary it and avoid supporting operations on it.
     */
    private static MosaicGenerator mosaicGenerator = null;
    /**
     * Manual selection list for generating layout. Can be shared static because they don't ever change.
     */
    private static RootImageEater[] mosaicViewEaters = null;

    /**
     * The number of items in the collection.
     */
    protected int collectionSize = -1;

    /**
     * The array that's handed back to the Mosaic Screen Saver.
     */
    private MediaItemDrawable[] pageBuffer = null;

    /**
     * Number of items needed to fill this page.
     */
    private int itemsPerPage = 0;

    /**
     * Starting index in the collection for this page.
     */
    private int startIndex = 0;

    /**
     * Last index.
     */
    private int lastIndex = 0;

    /**
     * Bounding box of the page. updated every layout on the fly.
     */
    private final RectF boundingBox = new RectF();
    /**
     * Scratch rectangle reused by calculateBoundingBox to avoid allocating on every call.
     */
    private final RectF bbTest = new RectF();

    /**
     * Adapter that generates MosaicViewItem for mosaic calculation.
     */
    private final LayoutItemList layoutItems = new LayoutItemList() {
        @Override
        public final int getItemCount() {
            // Reports the whole collection size, not the page size; the generator is handed
            // page-range indices separately.
            return collectionSize;
        }

        @Override
        public final PointF viewCoordToLayoutCoord(final float viewX, final float viewY) {
            return null;
        }

        @Override
        public final void viewShiftToLayoutShift(final PointF shift) {

        }

        @Override
        public final void viewRectToLayoutRect(final RectF viewRect, final RectF layoutRect) {

        }

        @Override
        public final void setTranslation(final float dx, final float dy) {
        }

        @Override
        public final void getTranslation(final PointF outPoint) {
        }

        @Override
        public final LayoutItem getItem(final int index) {

            // index is in collection space. pageIndex must fall in 0..22, otherwise pageBuffer
            // throws ArrayIndexOutOfBoundsException. A collectionSize of 0 makes the modulo below
            // throw ArithmeticException.
            int pageIndex = index - startIndex;
            MediaItemDrawable mediaItemDrawable;

            // Drawables are created lazily and cached, so repeated layouts of the page reuse the
            // same objects.
            if (pageBuffer[pageIndex] != null) {
                mediaItemDrawable = pageBuffer[pageIndex];
            } else {
                // The index we are trying may be beyond the actual set of images in the collection.
                // If so, we mod it with the size to wrap around the collection.
                int collectionIndex = index % collectionSize;

                // If the index is less than zero, we want to start counting back from the end.
                if (collectionIndex < 0) {
                    // Java's % keeps the dividend's sign. With 10 items, index -3 gives -3, which
                    // is adjusted to 7. Index 23 already gave 3 above.
                    collectionIndex = (collectionIndex + collectionSize) % collectionSize;
                }

                // initItem may return null. The slot then stays empty, creation is retried on the
                // next call, and getItem returns null.
                mediaItemDrawable = initItem(collectionIndex);
                pageBuffer[pageIndex] = mediaItemDrawable;
            }

            return mediaItemDrawable;
        }

        @Override
        public final void discardItem(final int index) {
        }

        @Override
        public final void commit() {
        }

        @Override
        public final Pair<List<Integer>, List<LayoutItem>> getCommittedItems() {
            return null;
        }

        @Override
        public final void recalculateVisibility(final AbstractDrawable drawable) {
        }

        @Override
        public final void setLayoutType(final LayoutType layoutType) {
        }
    };

    /**
     * Physical size of the view this is getting generated for.
     */
    protected final RectF clientArea = new RectF();

    /**
     * Cached copy of MediaItems for this album.
     */
    protected List<MediaItem> collection;

    /**
     * Drawable source for these MediaItems.
     */
    protected MediaItemDrawableFactory mediaItemDrawableFactory;

    /**
     * Generates this media item.
     */
    private MediaItemDrawable initItem(final int index) {
        // If the list is shorter than the cached collectionSize, the IndexOutOfBoundsException is
        // swallowed and null is returned.
        MediaItemDrawable mediaItemDrawable = null;

        // Important note, this screen saver is assuming these MediaItem
        // instances will outlive the screen saver itself.
        try {
            MediaItem mediaItem = collection.get(index);
            mediaItemDrawable = mediaItemDrawableFactory.createMediaItemDrawable(mediaItem);
            mediaItemDrawable.showOverlayDrawable = false;
        } catch (final IndexOutOfBoundsException e) {
        }

        return mediaItemDrawable;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    public final int getLastIndex() {
        return lastIndex;
    }

    /**
     * Construct the page using this data.
     * @param start             The starting index in the collection of this page.
     * @param areaRect          The area rectangle for bounds of the view.
     * @param coll              The full collection from which this page will load.
     * @param factory           The factory which will pull the drawables in.
     */
    public MosaicPage(final int start, final RectF areaRect, final List<MediaItem> coll, final MediaItemDrawableFactory factory) {

        this.clientArea.set(areaRect);

        // Generator and eaters are static and built once, from the first page's areaRect. Later
        // pages reuse that client rect and eater set even if their area differs. The 1600 width
        // check is therefore evaluated only once.
        if (mosaicGenerator == null) {
            mosaicGenerator = new MosaicGenerator();

            if (mosaicViewEaters == null) {

                final int screenWidth = (int)areaRect.width();
                final List<RootImageEater> eaters = new ArrayList<RootImageEater>();
                eaters.add(ImageEater.rootEater(1, 1,
                        ImageEater.fillEater(1)));
                eaters.add(ImageEater.rootEater(17, 36,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(2),
                                ImageEater.fillEater(1))
                ));
                eaters.add(ImageEater.rootEater(17, 36,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(2))
                ));
                eaters.add(ImageEater.rootEater(1, 3,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(1))
                ));
                eaters.add(ImageEater.rootEater(3, 4,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(1))
                ));
                eaters.add(ImageEater.rootEater(1, 2,
                        ImageEater.splitEater(SplitDimension.VERTICAL,
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(1),
                                ImageEater.fillEater(1))
                ));

                // Screens at least 1600 px wide get a different set of four extra patterns from
                // narrower ones.
                if (screenWidth >= 1600) {
                    eaters.add(ImageEater.rootEater(17, 48,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.fillEater(1),
                                    ImageEater.fillEater(1),
                                    ImageEater.fillEater(2))
                    ));
                    eaters.add(ImageEater.rootEater(17, 48,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.fillEater(2),
                                    ImageEater.fillEater(1),
                                    ImageEater.fillEater(1))
                    ));
                    eaters.add(ImageEater.rootEater(17, 24,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.fillEater(1),
                                    ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                            ImageEater.fillEater(1),
                                            ImageEater.fillEater(1)))
                    ));
                    eaters.add(ImageEater.rootEater(17, 24,
                            ImageEater.splitEater(SplitDimension.VERTICAL,
                                    ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                            ImageEater.fillEater(1),
                                            ImageEater.fillEater(1)),
                                    ImageEater.fillEater(1))
                    ));
                } else {
                    eaters.add(ImageEater.rootEater(4, 9,
                                    ImageEater.splitEater(SplitDimension.VERTICAL,
                                            ImageEater.fillEater(2),
                                            ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                                    ImageEater.fillEater(1),
                                                    ImageEater.fillEater(1)))
                    ));
                    eaters.add(ImageEater.rootEater(4, 9,
                                    ImageEater.splitEater(SplitDimension.VERTICAL,
                                            ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                                    ImageEater.fillEater(1),
                                                    ImageEater.fillEater(1)),
                                            ImageEater.fillEater(2))
                    ));
                    eaters.add(ImageEater.rootEater(1, 1,
                                    ImageEater.splitEater(SplitDimension.VERTICAL,
                                            ImageEater.fillEater(2),
                                            ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                                    ImageEater.fillEater(1),
                                                    ImageEater.fillEater(1)))
                    ));
                    eaters.add(ImageEater.rootEater(1, 1,
                                    ImageEater.splitEater(SplitDimension.VERTICAL,
                                            ImageEater.splitEater(SplitDimension.HORIZONTAL,
                                                    ImageEater.fillEater(1),
                                                    ImageEater.fillEater(1)),
                                            ImageEater.fillEater(2))
                    ));
                }

                // Cached for every later page; never rebuilt.
                mosaicViewEaters = eaters.toArray(new RootImageEater[eaters.size()]);
            }

            mosaicGenerator.eaters = mosaicViewEaters;

            // Lay out horizontally within the client area.
            mosaicGenerator.setClientRect(areaRect);
            mosaicGenerator.scrollDirection = ScrollDirection.HORIZONTAL;
            // Matches the 12 subtracted in left(). Change both together.
            mosaicGenerator.padding = 12;
        }

        collection = coll;
        collectionSize = collection.size();
        mediaItemDrawableFactory = factory;

        startIndex = start;

        // Fixed number of items per page.
        itemsPerPage = 23;

        // Inclusive last index. For example, start 46 gives last 68. It may exceed the collection
        // size, since getItem wraps.
        lastIndex = startIndex + itemsPerPage - 1;

        // Instantiate the array to store our objects
        pageBuffer = new MediaItemDrawable[itemsPerPage];
        for (int i = 0; i < itemsPerPage; i++) {
            pageBuffer[i] = null;
        }
    }

    /**
     * Destroy call for cleaning up the objects in this page.
     */
    public final void destroy() {
        // Note, no need to clear out the mosaic generator; it'll maintain the same list
        // of layouts and memory regardless.
        final int pageLength = pageBuffer.length;

        // Each drawable is hidden before it is destroyed. Clearing the slot stops the page from
        // handing out destroyed drawables; getItem would create new ones.
        for (int i = 0; i < pageLength; ++i) {

            final MediaItemDrawable drawable = pageBuffer[i];
            if (drawable != null) {
                drawable.onHidden();
                drawable.onDestroy();
            }
            pageBuffer[i] = null;
        }
    }

    /**
     * Lays out the items of this page and updates its bounding box.
     */
    public final void generateItems() {
        // Positions change with each layout, so the bounding box is recomputed afterwards.
        mosaicGenerator.generate(layoutItems, startIndex, startIndex + itemsPerPage, true);
        calculateBoundingBox();
    }

    /**
     * The physical x-location of the right most item.
     * @return The right location of the page.
     */
    public final float right() {
        return boundingBox.right;
    }

    /**
     * @return The physical x-edge of the left most item in the page.
     */
    public final float left() {
        // Includes the generator's 12 px padding before the first item; right() adds none.
        return boundingBox.left - 12;
    }

    public final float width() {
        return boundingBox.width();
    }

    public final void translate(final float dx) {
        final int length = pageBuffer.length;
        for (int i = 0; i < length; ++i) {
            final MediaItemDrawable d = pageBuffer[i];
            if (d != null) {
                // Horizontal shift only; the box is then recomputed from the moved items.
                d.translate(dx, 0.0f);
            }
        }
        calculateBoundingBox();
    }

    private void calculateBoundingBox() {
        // With no items in the buffer the box stays inverted. width() is then -MAX minus MAX,
        // which overflows to negative infinity.
        boundingBox.left = Float.MAX_VALUE;
        boundingBox.top = Float.MAX_VALUE;
        boundingBox.right = -Float.MAX_VALUE;
        boundingBox.bottom = -Float.MAX_VALUE;

        final int length = pageBuffer.length;
        for (int i = 0; i < length; ++i) {

            final MediaItemDrawable d = pageBuffer[i];
            if (d != null) {
                d.getRect(bbTest);
                boundingBox.left = bbTest.left < boundingBox.left ? bbTest.left : boundingBox.left;
                boundingBox.top = bbTest.top < boundingBox.top ? bbTest.top : boundingBox.top;

                boundingBox.right = bbTest.right > boundingBox.right ? bbTest.right : boundingBox.right;
                boundingBox.bottom = bbTest.bottom > boundingBox.bottom ? bbTest.bottom : boundingBox.bottom;
            }
        }
    }

    /**
     * Returns the live array, not a copy. Writes by callers change this page.
     */
    public final MediaItemDrawable[] getPageBuffer() {
        return pageBuffer;
    }
}
