/*
 * Builds a timeline by reading only the sort date column, in the query's own order, and counting
 * consecutive rows that fall in the same local calendar month. Each result is cached under its
 * query. The observer registered in the constructor empties the cache on any media item change.
 * QueryRequest runs a build on whatever thread executes it and drops the result if it was
 * cancelled meanwhile.
 */
package com.amazon.gallery.framework.data.model;

import android.database.Cursor;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.mediaitem.AllMediaItemsObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.model.TimelineEntry;
import com.amazon.gallery.framework.model.TimelineQuery;
import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works out the timeline of a collection: its items, in the collection's order, grouped into
 * runs of the same month of their sorting date. Timelines are cached until a media item changes.
 */
public class TimelineModel {

    public interface ChangeListener {
        void onTimelineChanged(List<TimelineEntry> timeline);
    }

    /**
     * The last request handed out; a new one cancels it first.
     */
    public QueryRequest lastUpdateRequest = new QueryRequest(null, new ChangeListener[0]);

    private final GalleryDBConnectionManager dbConnectionManager;
    /**
     * A concurrent map, because get runs on whatever thread runs a QueryRequest while the observer
     * callback may clear the map.
     */
    private final Map<TimelineQuery, List<TimelineEntry>> cache = new ConcurrentHashMap<TimelineQuery, List<TimelineEntry>>();

    public TimelineModel(MediaItemDao mediaItemDao, GalleryDBConnectionManager dbConnectionManager) {
        this.dbConnectionManager = dbConnectionManager;
        mediaItemDao.registerAllItemsObserver(new AllMediaItemsObserver() {
            @Override
            public void onMediaItemCollectionChanged(ChangeList<MediaItem> changeList) {
                // Any change, however small, empties the whole cache rather than only the affected
                // queries.
                cache.clear();
            }
        });
    }

    /**
     * The cached timeline of the query, or null.
     */
    public List<TimelineEntry> getCached(TimelineQuery query) {
        // ConcurrentHashMap rejects null keys, so a null query is answered here instead of
        // throwing.
        return query == null ? null : cache.get(query);
    }

    public List<TimelineEntry> get(TimelineQuery timelineQuery) {
        // Only TimelineQueryImpl works here; another TimelineQuery implementation throws
        // ClassCastException.
        TimelineQueryImpl query = (TimelineQueryImpl) timelineQuery;
        MediaItemSortType sortType = query.getMediaItemSortType();
        List<TimelineEntry> timeline = new ArrayList<TimelineEntry>();
        // Reads one column, the date the sort type names, with the query's own selection and
        // order, so the runs follow the collection's order.
        Cursor cursor = dbConnectionManager.getReadOnlyDatabase().query("media_item",
                new String[] {sortType.getDateColumn()}, query.selection, query.selectionArgs, query.orderBy);
        try {
            Calendar calendar = Calendar.getInstance();
            // -1 means no run has started yet; count 0 keeps that empty run from being flushed.
            int lastYear = -1;
            int lastMonth = -1;
            int count = 0;
            while (cursor.moveToNext()) {
                long date = cursor.getLong(0);
                int year = 0;
                int month = 0;
                // A zero date goes under year 0, month 0 only when the sort type's hasNoDate() is
                // true. Otherwise it is converted like any other time.
                if (date != 0 || !sortType.hasNoDate()) {
                    calendar.setTimeInMillis(date);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                }
                // Closes the current run when the month changes. Example: rows from March, March,
                // February and March of one year give (year, 2, 2), (year, 1, 1), (year, 2, 1),
                // because any other month in between breaks a run.
                if (count > 0 && (year != lastYear || month != lastMonth)) {
                    timeline.add(new TimelineEntryImpl(lastYear, lastMonth, count));
                    count = 0;
                }
                lastYear = year;
                lastMonth = month;
                count++;
            }
            // Flushes the last run; an empty cursor gives an empty timeline.
            if (count > 0) {
                timeline.add(new TimelineEntryImpl(lastYear, lastMonth, count));
            }
        } finally {
            cursor.close();
        }
        // The timeline is cached even when the calling request has been cancelled.
        cache.put(query, timeline);
        return timeline;
    }

    /**
     * Works out a timeline on the thread that runs it and hands it to the listeners, unless it
     * was cancelled first.
     */
    public final class QueryRequest implements Runnable {
        private final TimelineQuery query;
        private final ChangeListener[] listeners;
        private volatile boolean cancelled;

        public QueryRequest(TimelineQuery query, ChangeListener[] listeners) {
            this.query = query;
            this.listeners = listeners;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // A cancelled request, or one without a query, does no database work.
            if (cancelled || query == null) {
                return;
            }
            List<TimelineEntry> timeline = get(query);
            // Checked again because the query may take long and cancel can arrive from another
            // thread meanwhile. The volatile flag makes that write visible here.
            if (!cancelled) {
                for (ChangeListener listener : listeners) {
                    listener.onTimelineChanged(timeline);
                }
            }
        }
    }
}
