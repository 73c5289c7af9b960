/*
 * Maps between positions in a photo collection and positions in a scrolling layout in which a date
 * divider is inserted ahead of each group of items. A timeline (a list of year, month and count
 * entries) is turned by updateTimelineModel into two sorted maps of dividers, one keyed by layout
 * slot and one keyed by the group's first collection index. The index conversions and getItem read
 * those maps under a shared read lock, while initTimelineModelData rebuilds them under the write
 * lock. getItem builds and caches drawables, commit publishes the buffered selectables and may
 * start a timeline refresh, and setSelectedDivider fades the highlight between group dividers.
 */
package com.amazon.gallery.framework.gallery;

import com.amazon.gallery.foundation.gfx.drawable.AbstractCompositeDrawable;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.model.TimelineEntryImpl;
import com.amazon.gallery.framework.data.model.TimelineModel;
import com.amazon.gallery.framework.data.model.TimelineQueryImpl;
import com.amazon.gallery.framework.gallery.TimeDivider.DividerType;
import com.amazon.gallery.framework.gallery.timeline.DividerColorTransition;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectable;
import com.amazon.gallery.framework.model.TimelineEntry;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TimelineDrawableList extends DrawableItemList implements TimelineModel.ChangeListener {
    private static final String TAG = TimelineDrawableList.class.getName();
    private final Object bufferlock = new Object();
    private final ReentrantReadWriteLock modelLock = new ReentrantReadWriteLock();
    private final MediaItemSortType sortType;
    /**
     * Keyed by the divider's own layout slot; the divider's indexOffset is its 1-based position
     * among all dividers.
     */
    private final NavigableMap<Integer, ListDivider> layoutIndexToDivider;
    /**
     * Keyed by layout index and sorted, so commit copies the selectables in layout order.
     */
    protected final Map<Integer, MultiSelectable> bufferedSelectables;
    /**
     * Keyed by the first collection index of each group, so floorEntry on any collection index
     * finds that item's group divider.
     */
    final NavigableMap<Integer, ListDivider> collectionIndexToDivider;
    private final DividerTextureFactory dividerTextureFactory;
    protected List<MultiSelectable> selectables;
    /**
     * Optional task that recomputes the timeline; getCollectionIndex runs it inline, and commit
     * runs it on a new thread.
     */
    private Runnable timelineUpdateRequest;
    /**
     * Holds a collection index rather than a layout index; -1 means no divider is highlighted.
     */
    protected int lastSelectedDivider;

    public TimelineDrawableList(MediaItemCollection collection, DividerTextureFactory dividerTextureFactory) {
        super(collection);
        this.selectables = Collections.emptyList();

        this.dividerTextureFactory = dividerTextureFactory;

        this.lastSelectedDivider = -1;
        this.layoutIndexToDivider = new TreeMap<Integer, ListDivider>();
        this.collectionIndexToDivider = new TreeMap<Integer, ListDivider>();
        this.bufferedSelectables = new ConcurrentSkipListMap<Integer, MultiSelectable>();
        this.selectables = new ArrayList<MultiSelectable>();

        TimelineQueryImpl query = (TimelineQueryImpl) collection.getTimelineQuery();
        this.sortType = query.getMediaItemSortType();
    }

    @Override
    public final int getItemCount() {
        modelLock.readLock().lock();
        try {
            // Layout length is every media item plus one slot per divider.
            return collection.getMediaItems().size() + layoutIndexToDivider.size();
        } finally {
            modelLock.readLock().unlock();
        }
    }

    /**
     * Places the divider for one group at layout slot groupStartIndex + dividerIndex - 1 and
     * covers collection indices groupStartIndex through groupStartIndex + groupLength - 1. For
     * example, groups of 3 and 2 put divider 1 at slot 0 with items at slots 1–3, and divider 2 at
     * slot 4 with items at slots 5–6. If a divider already sits in that slot, it is reused with a
     * new offset.
     */
    private void assertTimeDivider(int groupYear, int groupMonth, DividerType groupType, int groupStartIndex, int dividerIndex, int groupLength) {
        int dividerIndexOffset = dividerIndex - 1;
        int layoutIndex = groupStartIndex + dividerIndexOffset;
        ListDivider divider = layoutIndexToDivider.get(layoutIndex);
        if (divider == null) {
            divider = new TimeDivider(groupYear, groupMonth, groupType, dividerIndex, sortType);
        } else {
            layoutIndexToDivider.remove(layoutIndex);
            divider.indexOffset = dividerIndex;
        }
        Range<Integer> range = Range.closed(groupStartIndex, groupStartIndex + groupLength - 1);
        divider.range = range;
        layoutIndexToDivider.put(layoutIndex, divider);
        collectionIndexToDivider.put(groupStartIndex, divider);
    }

    @Override
    public final int collectionToLayoutIndex(int index) {
        modelLock.readLock().lock();
        try {
            // An item's layout index is its collection index plus the offset of its group divider.
            // With the groups above, collection index 3 gets offset 2 and maps to layout 5. An
            // index with no divider at or below it is returned unchanged.
            Entry<Integer, ListDivider> lastDividerBelowIndex = collectionIndexToDivider.floorEntry(index);
            if (lastDividerBelowIndex != null) {
                index += lastDividerBelowIndex.getValue().indexOffset;
            }
            return index;
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public final int getNearestCollectionIndex(int layoutIndex) {
        modelLock.readLock().lock();
        try {
            int collectionIndex = layoutIndex;
            int size = this.collection.getMediaItems().size();
            if (size == 0) {
                return -1;
            }

            Entry<Integer, ListDivider> lowerDividerEntry = layoutIndexToDivider.floorEntry(layoutIndex);

            // Subtracts the offset of the nearest divider at or below the slot. When the slot is
            // the divider itself, this returns the first item of that group; for example, slot 4
            // gives 4 - 2 + 1 = 3.
            if(lowerDividerEntry != null)  {
                int dividerIndex = lowerDividerEntry.getKey();
                ListDivider divider = lowerDividerEntry.getValue();
                collectionIndex = layoutIndex - divider.indexOffset;

                if(layoutIndex == dividerIndex) {
                    collectionIndex++;
                }
            }

            // Clamps to the last item so callers always get a valid index in a non-empty
            // collection.
            if (collectionIndex >= size) {
                GLogger.w(TAG, "Collection index was larger than collection size. Bounding the index to collection size.");
                collectionIndex = size - 1;
            }

            DebugAssert.assertTrue(collectionIndex >= 0 && collectionIndex < size);
            return collectionIndex;
        } finally {
            modelLock.readLock().unlock();
        }
    }

    @Override
    public final int layoutToCollectionIndex(int layoutIndex) {
        // checkCollectionIndex returns -1 both for a divider slot and for a slot past the last
        // divider's range, and it throws when no divider exists yet.
        boolean isCollectionElement = checkCollectionIndex(layoutIndex) != -1;
        if (!isCollectionElement) {
            modelLock.readLock().lock();
            try {
                // Items past the last divider's range still map by the last divider's offset.
                isCollectionElement = !layoutIndexToDivider.isEmpty()
                        && layoutIndexToDivider.lastKey() < layoutIndex;
            } finally {
                modelLock.readLock().unlock();
            }
        }
        if (isCollectionElement) {
            return getNearestCollectionIndex(layoutIndex);
        } else {
            return -1;
        }
    }

    /**
     * Expects the caller to hold the read lock. Returns -1 for divider slots. When the slot falls
     * outside every known group, it runs the update request once and checks again before failing.
     */
    private int getCollectionIndex(int layoutIndex) throws IndexOutOfBoundsException {
        if (layoutIndexToDivider.containsKey(layoutIndex)) {
            return -1;
        }
        int collectionIndex = checkCollectionIndex(layoutIndex);
        if (collectionIndex == -1) {
            if (timelineUpdateRequest != null) {
                // Drops one read hold while the runnable runs, so that this thread's outer hold
                // does not sit across the timeline update.
                modelLock.readLock().unlock(); // will be relocked in the finally
                try {
                    timelineUpdateRequest.run();
                } finally {
                    modelLock.readLock().lock();
                }
                if (layoutIndexToDivider.containsKey(layoutIndex)) {
                    return -1;
                }
                collectionIndex = checkCollectionIndex(layoutIndex);
                if (collectionIndex == -1) {
                    modelLock.readLock().lock();
                    try {
                        // A slot past the last divider still maps through that divider's offset,
                        // so items the timeline does not yet cover stay reachable.
                        boolean isBeyondLastDivider = !layoutIndexToDivider.isEmpty()
                                && layoutIndexToDivider.lastEntry().getKey() < layoutIndex;
                        if (isBeyondLastDivider) {
                            GLogger.w(TAG, "returning element %d past range of last divider", layoutIndex);
                            return layoutIndex - layoutIndexToDivider.lastEntry().getValue().indexOffset;
                        } else {
                            throw newIndexOutOfBoundException("Underlying data is changed or there is a bug in logic", layoutIndex, false);
                        }
                    } finally {
                        modelLock.readLock().unlock();
                    }
                }
            } else {
                throw newIndexOutOfBoundException("Went beyond calculated timeline but no update is scheduled", layoutIndex, false);
            }
        }
        return collectionIndex;
    }

    /**
     * @return the collection index, -1 if it's a divider index.
     * @throws IndexOutOfBoundsException if layoutIndex is beyond timeline data.
     */
    private int checkCollectionIndex(int layoutIndex) {
        Entry<Integer, ListDivider> dividerEntry;
        modelLock.readLock().lock();
        try {
            // Only the divider at or below the slot is needed; its range then decides whether the
            // slot is one of that group's items or lies beyond the group.
            dividerEntry = layoutIndexToDivider.floorEntry(layoutIndex);
        } finally {
            modelLock.readLock().unlock();
        }
        if (dividerEntry != null) {
            ListDivider divider = dividerEntry.getValue();
            int collectionIndex = layoutIndex - divider.indexOffset;
            return (divider.range.contains(collectionIndex)) ? collectionIndex : -1;

        } else {
            throw newIndexOutOfBoundException("Timeline model data is not initialized", layoutIndex, true);
        }
    }

    private IndexOutOfBoundsException newIndexOutOfBoundException(String message, int layoutIndex, boolean isAssert) {
        if (DebugAssert.isDebugBuild) {
            // Size details are added only in debug builds. A missing timeline triggers a debug
            // assertion, while other cases are only logged.
            message += " : mediaItemSize=" + this.collection.getMediaItems().size()
                    + ", calculatedDividerSize=" + layoutIndexToDivider.size()
                    + ", requestedLayoutIndex=" + layoutIndex;
            if (isAssert) {
                DebugAssert.assertMsg(message);
            } else {
                GLogger.e(TAG, message);
            }
        }
        return new IndexOutOfBoundsException(message);
    }

    @Override
    public final synchronized LayoutItem getItem(int layoutIndex) {
        synchronized (bufferlock) {
            modelLock.readLock().lock();
            try {
                AbstractCompositeDrawable item = drawablesBuffer.get(layoutIndex);
                // Each slot's drawable is built once and cached. Only media drawables are recorded
                // as selectables, and any new build sets isDirty so that commit republishes them.
                if (item == null) {
                    int collectionIndex = getCollectionIndex(layoutIndex);
                    if (collectionIndex == -1) {
                        // This index is a divider
                        DividerDrawable dividerDrawable = layoutIndexToDivider.get(layoutIndex).getDrawable(dividerTextureFactory);
                        item = dividerDrawable;
                        dividerDrawable.setOverlayFactory(overlayFactory);
                        drawablesBuffer.put(layoutIndex, item);
                    } else {
                        item = createMediaItemDrawable(collectionIndex);
                        drawablesBuffer.put(layoutIndex, item);
                        bufferedSelectables.put(layoutIndex, (MultiSelectable) item);
                    }
                    isDirty = true;
                }

                // The item is added to the scene graph on every call, cached or not.
                sceneGraph.addItem(layoutIndex, item);
                return (LayoutItem) item;
            } catch (IndexOutOfBoundsException ex) {
                GLogger.ix(TAG, "underlying data changed, this layout is no longer valid, a refresh should happen soon", ex);
            } finally {
                modelLock.readLock().unlock();
            }
            return null;
        }
    }

    @Override
    public final synchronized void discardAll() {
        super.discardAll();
        // Selectables share the drawable buffer's layout keys, so both are cleared together.
        bufferedSelectables.clear();
    }

    @Override
    public final synchronized void discardItem(int index) {
        super.discardItem(index);
        bufferedSelectables.remove(index);
    }

    @Override
    public final void commit() {
        super.commit();

        if (isDirty) {
            // Publishes a fresh list instead of changing the one readers may hold. The refresh
            // runs off the calling thread.
            selectables = new ArrayList<MultiSelectable>(bufferedSelectables.values());
            if (timelineUpdateRequest != null) {
                new Thread(timelineUpdateRequest, "TimelineModelQueryThread").start();
            }
        }
    }

    @Override
    public final void onTimelineChanged(List<TimelineEntry> timeline) {
        initTimelineModelData(timeline);
    }

    public final void initTimelineModelData(List<TimelineEntry> timeline) {
        // A missing or empty timeline is replaced with groups built from the items only when the
        // collection has items; an empty collection with a null timeline leaves the model
        // untouched.
        if ((timeline == null || timeline.isEmpty()) && this.collection.getMediaItems().size() > 0) {
            // TimelineQuery didn't return any timeline
            // create a default timeline with the items grouped by month.
            timeline = new ArrayList<TimelineEntry>(2);

            int lastYear = -1;
            int lastMonth = -1;
            int groupLength = 0;
            int totalLength = 0;
            Calendar calendar = Calendar.getInstance();

            for (MediaItem mediaItem : this.collection.getMediaItems()) {
                int year = 0;
                int month = 0;

                totalLength++;

                // An item is bucketed under year 0 and month 0 when the sort type has no date and
                // the item has no date. Calendar months count from 0.
                if (!sortType.hasNoDate() || mediaItem.hasDate()) {
                    long date = sortType.getSortingDate(mediaItem);
                    calendar.setTime(new Date(date));
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                }
                boolean groupBreak = (lastYear != year) || (lastMonth != month);

                // The first item always differs from the -1 starting values, but groupLength is
                // still 0, so no empty entry is emitted. For items dated Jan, Jan, Feb, this
                // yields (Jan, 2) and then (Feb, 1) once the loop ends.
                if (groupLength > 0 && groupBreak) {
                    timeline.add(new TimelineEntryImpl(lastYear, lastMonth, groupLength));
                    groupLength = 0;
                }

                groupLength++;

                lastYear = year;
                lastMonth = month;

                // the default timeline covers at most the first 120 items
                if (totalLength == 120) {
                    break;
                }
            }
            // Emits the last open group, which the loop never closes itself.
            if (groupLength > 0) {
                timeline.add(new TimelineEntryImpl(lastYear, lastMonth, groupLength));
            }
        }
        if (timeline != null) {
            /* Execute the following protected by write lock:
             * The lock strategy is:
             * 1. unlock all locks but keep the count of locks held.
             * 2. Acquire the write lock and run updateTimelineModel.
             * 3. Finally, re-acquire the locks for the same number of the read lock hold count at the beginning.
             */
            int readHoldCount = 0;
            try {
                // ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so this
                // thread's read holds are released and counted first. Otherwise writeLock would
                // wait on this thread forever.
                while (modelLock.getReadHoldCount() > 0) {
                    modelLock.readLock().unlock();
                    readHoldCount++;
                }

                modelLock.writeLock().lockInterruptibly();
                try {
                    updateTimelineModel(timeline);
                } finally {
                    modelLock.writeLock().unlock();
                }
            } catch (InterruptedException ex) {
                // An interrupt while waiting skips the update but restores the interrupt flag. The
                // finally block still restores the read holds.
                Thread.currentThread().interrupt();
            } finally {
                for (int i = 0; i < readHoldCount; ++i) {
                    modelLock.readLock().lock();
                }
            }
        }
    }

    /**
     * Rebuilds both divider maps from scratch. Dividers are numbered 1, 2, 3 in timeline order,
     * and collection indices advance by each entry's count.
     */
    private void updateTimelineModel(List<TimelineEntry> timeline) {
        int currentYear = -1;

        layoutIndexToDivider.clear();
        collectionIndexToDivider.clear();

        int collectionIndex = 0;
        int dividerCount = 0;

        for (TimelineEntry entry : timeline) {
            int year = entry.getYear();
            int month = entry.getMonth();

            // No-date groups use Integer.MIN_VALUE as their year and leave currentYear unchanged,
            // so the next dated group still compares against the last dated year.
            if (entry.isNoDate()) {
                dividerCount++;
                assertTimeDivider(Integer.MIN_VALUE, month, DividerType.NO_DATE, collectionIndex, dividerCount, entry.getCount());
                collectionIndex += entry.getCount();
            } else {
                DividerType dividerType = DividerType.MONTH;
                // The first group of each new year gets a YEAR divider, and later months in that
                // year get MONTH dividers.
                if (year != currentYear) {
                    dividerType = DividerType.YEAR;
                    currentYear = year;
                }
                dividerCount++;

                assertTimeDivider(year, month, dividerType, collectionIndex, dividerCount, entry.getCount());
                collectionIndex += entry.getCount();
            }
        }
    }

    public final void setTimelineUpdateRequest(Runnable timelineUpdateRequest) {
        this.timelineUpdateRequest = timelineUpdateRequest;
    }

    /**
     * Returns false when the selection did not change, so callers can skip redrawing.
     */
    public final boolean setSelectedDivider(int collectionIndex) {
        if (this.lastSelectedDivider == collectionIndex) {
            return false;
        }
        if (this.lastSelectedDivider != -1) {
            // The previous group's divider fades from the selected color back to the background
            // color, but only if it is still marked as highlighted.
            Entry<Integer, ListDivider> entry = collectionIndexToDivider.floorEntry(lastSelectedDivider);
            if (entry != null) {
                ListDivider divider = entry.getValue();
                if (divider.highlighted) {
                    DividerDrawable d = divider.getDrawable(this.dividerTextureFactory);
                    new DividerColorTransition(d.getSelectedColor(), d.getBackgroundColor(), d).start();
                    divider.highlighted = false;
                }
            }
        }
        if (collectionIndex != -1) {
            // floorEntry resolves any item index to its group's divider; an index before the first
            // group highlights nothing.
            Entry<Integer, ListDivider> entry = collectionIndexToDivider.floorEntry(collectionIndex);
            if (entry != null) {
                ListDivider divider = entry.getValue();
                DividerDrawable d = divider.getDrawable(this.dividerTextureFactory);
                new DividerColorTransition(d.getBackgroundColor(), d.getSelectedColor(), d).start();
                divider.highlighted = true;
            }
        }
        // The raw collection index is stored, not the divider key, so a later call inside the same
        // group still starts new transitions.
        this.lastSelectedDivider = collectionIndex;
        return true;
    }
}
