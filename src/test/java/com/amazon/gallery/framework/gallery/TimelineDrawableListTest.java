/*
 * Exercises TimelineDrawableList's mapping between layout positions, which include group dividers,
 * and collection positions, which do not. setUp seeds five photos and builds the list with a
 * factory and a multi-select manager. Each test then supplies its own timeline entries, or none,
 * before it asserts.
 */
package com.amazon.gallery.framework.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.model.TimelineEntryImpl;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectDrawableManager;
import com.amazon.gallery.framework.model.TimelineEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Dividers lead each group of the timeline: for groups of 3 and 2 items, layout 0 and 4 are
 * dividers, and collection items 0-2 and 3-4 sit at layout 1-3 and 5-6.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineDrawableListTest {
    private final GalleryRig rig = new GalleryRig();
    private TimelineDrawableList list;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Date-taken values run 5000, 4000, …, 1000 ms, so descending date order lists 0.jpg
            // first and 4.jpg last.
            rig.photo(i + ".jpg", 32, 32, 1000L * (5 - i));
        }
        list = new TimelineDrawableList(rig.mediaItemDao.getAllItems(MediaItemSortType.DATE_TAKEN_DESC.getSortOrder()),
                new DividerTextureFactory(rig.context));
        list.setMediaItemDrawableFactory(new MediaItemDrawableFactory());
        list.setMultiSelectManager(new MultiSelectDrawableManager());
    }

    @Test
    public void layoutAndCollectionIndicesSkipTheDividers() {
        // The group counts 3 and 2 add up to the five seeded photos.
        list.initTimelineModelData(Arrays.<TimelineEntry>asList(new TimelineEntryImpl(2014, Calendar.MAY, 3),
                new TimelineEntryImpl(2014, Calendar.APRIL, 2)));

        assertEquals(7, list.getItemCount());
        assertEquals(5, list.collectionToLayoutIndex(3));
        // Layout 4 is the second divider, which has no collection index, so the result is -1.
        assertEquals(-1, list.layoutToCollectionIndex(4));
        assertEquals(3, list.layoutToCollectionIndex(5));
        // A divider stands for the first item of its group.
        assertEquals(3, list.getNearestCollectionIndex(4));
        assertEquals(0, list.getNearestCollectionIndex(0));
        // Past the end, the last item.
        assertEquals(4, list.getNearestCollectionIndex(40));
    }

    @Test
    public void withoutATimelineTheItemsAreGroupedByMonth() {
        list.initTimelineModelData(null);

        // Every item was taken in January 1970, so one divider leads them all.
        assertEquals(6, list.getItemCount());
        assertTrue(list.getItem(0) instanceof DividerDrawable);
        // The single divider shifts every item by one, so collection 0 sits at layout 1.
        assertEquals(1, list.collectionToLayoutIndex(0));
    }

    @Test
    public void selectingTheSameDividerAgainChangesNothing() {
        list.initTimelineModelData(Arrays.<TimelineEntry>asList(new TimelineEntryImpl(2014, Calendar.MAY, 3),
                new TimelineEntryImpl(2014, Calendar.APRIL, 2)));

        // true reports a change: selecting divider 4 is a change, selecting it again is not, and
        // switching to the different value -1 is a change again.
        assertTrue(list.setSelectedDivider(4));
        assertFalse(list.setSelectedDivider(4));
        assertTrue(list.setSelectedDivider(-1));
    }
}
