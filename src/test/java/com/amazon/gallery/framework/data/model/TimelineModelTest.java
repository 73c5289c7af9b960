/*
 * Builds a timeline from four saved photos and checks its grouping and caching. The query comes
 * from an all-items query sorted by date taken, ascending. TimelineModel.get groups the items into
 * entries and caches the list, and getCached returns it for an equal query until a new item is
 * saved.
 */
package com.amazon.gallery.framework.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.LocalMediaItemDaoSqliteImpl;
import com.amazon.gallery.framework.data.dao.sqlite.tag.LocalTagDaoSqliteImpl;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.TimelineEntry;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineModelTest {

    @Test
    public void theTimelineGroupsRunsOfOneMonthAndTheUndatedItems() {
        GalleryDBConnectionManager db = new GalleryDBConnectionManager(RuntimeEnvironment.getApplication());
        LocalMediaItemDaoSqliteImpl dao = new LocalMediaItemDaoSqliteImpl(db, new LocalTagDaoSqliteImpl(db));
        TimelineModel timelineModel = new TimelineModel(dao, db);
        save(dao, 1, date(2019, Calendar.MAY, 3));
        save(dao, 2, date(2019, Calendar.MAY, 20));
        save(dao, 3, date(2020, Calendar.JANUARY, 1));
        // A created date of 0 makes this the undated item.
        save(dao, 4, 0);

        TimelineQueryImpl query = query(dao);
        assertNull(timelineModel.getCached(query));
        List<TimelineEntry> timeline = timelineModel.get(query);

        // Three entries: the undated item first, then May 2019 with items 1 and 2, then January
        // 2020 with item 3.
        assertEquals(3, timeline.size());
        assertTrue(timeline.get(0).isNoDate());
        assertEquals(2019, timeline.get(1).getYear());
        assertEquals(Calendar.MAY, timeline.get(1).getMonth());
        assertEquals(2, timeline.get(1).getCount());
        assertEquals(1, timeline.get(2).getCount());
        // A freshly built query finds the cached list as the very same instance.
        assertSame(timeline, timelineModel.getCached(query(dao)));

        // Saving with notify true drops the cached timeline.
        save(dao, 5, date(2021, Calendar.MARCH, 1));
        assertNull(timelineModel.getCached(query));
    }

    private static TimelineQueryImpl query(LocalMediaItemDaoSqliteImpl dao) {
        MediaItemSortType sortType = MediaItemSortType.DATE_TAKEN_ASC;
        TimelineQueryImpl query = (TimelineQueryImpl) dao.getAllItems(sortType.getSortOrder()).getTimelineQuery();
        // The sort type is set on the query as well as being passed as the sort order.
        query.setMediaItemSortType(sortType);
        return query;
    }

    private static void save(LocalMediaItemDaoSqliteImpl dao, long id, long created) {
        MediaItem item = dao.create(MediaType.PHOTO, GroupType.NONE);
        item.setObjectId(new ObjectID(1, id));
        item.setDateCreatedMs(created);
        dao.saveCloudFields(item, true);
    }

    private static long date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() removes the current time's fields so only the values set below remain; noon
        // keeps each date hours away from either midnight.
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }
}
