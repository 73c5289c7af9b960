/*
 * Turns the timeline entries into a flat list of marker rows and shows them in a ListView that the
 * screen supplies through init. onTimelineChanged builds the rows on the caller's thread and swaps
 * them in on the UI thread. The adapter reads that same list, and a tap highlights the row and
 * asks the view manager to scroll to its collection index. Visibility lives in two flags, alwaysOn
 * and visible, which reach the list only once init has given it one.
 */
package com.amazon.gallery.framework.kindle.timeline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.amazon.gallery.framework.gallery.timeline.TimelineNavigator;
import com.amazon.gallery.framework.gallery.utils.TimelineMonthResources;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.TimelineEntry;
import com.amazon.photos.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The timeline navigator as a list beside the grid: a row for each year and, below it, one for
 * each of its months with items, then a row for the items with no date. Tapping a row jumps the
 * grid to the row's first item and highlights the row.
 */
public class TimelineNavigatorListImpl extends NoOpViewStateListener implements TimelineNavigator {
    private final Activity activity;
    private ViewManager viewManager;
    private ListView listView;
    private boolean alwaysOn = false;
    /**
     * Volatile so isVisible sees the latest show or hide from any thread.
     */
    private volatile boolean visible = false;
    /**
     * Replaced in place only on the UI thread; the adapter and the click handler index it by list
     * position, so a row's position is its adapter position.
     */
    private final List<TimelineMarker> rows = new ArrayList<TimelineMarker>();
    /**
     * Style resources for new rows; -1 until the setters run, and only rows built after a setter
     * call carry the new style.
     */
    private int yearStyle = -1;
    private int monthStyle = -1;
    private int activeMonthStyle = -1;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder kept in a recycled view's tag; a new holder is sized by the
            // dimension for one list row.
            final TimelineViewHolder holder = convertView != null ? (TimelineViewHolder) convertView.getTag()
                    : new TimelineViewHolder(activity, activity.getResources().getDimension(R.dimen.timeline_list_item_height));
            final TimelineMarker marker = rows.get(position);
            // Rows flagged noDate get the image layout, all others the text label.
            if (marker.noDate) {
                holder.imageSetup(marker, activity);
            } else {
                holder.textSetup(marker, activity);
            }
            return holder.view;
        }
    };

    public TimelineNavigatorListImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void init(ViewManager viewManager, ListView listView) {
        this.viewManager = viewManager;
        this.listView = listView;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlight and jump use the same position, so the row shown selected is the one
                // whose items the grid scrolls to.
                select(rows.get(position));
                TimelineNavigatorListImpl.this.viewManager.gotoIndex(rows.get(position).collectionIndex);
            }
        });
        // Applies any show, hide or setAlwaysOn call made before the list existed, since showList
        // does nothing while listView is null.
        showList(alwaysOn || visible);
    }

    @Override
    public void setAlwaysOn(boolean alwaysOn) {
        this.alwaysOn = alwaysOn;
        // Turning alwaysOn off does not hide the list; it only lets the next hideTimelineNavigator
        // do so.
        if (alwaysOn) {
            showTimelineNavigator(TimelineEvent.TAP_OPEN);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void showTimelineNavigator(TimelineEvent event) {
        visible = true;
        showList(true);
    }

    @Override
    public void hideTimelineNavigator(TimelineEvent event) {
        // While alwaysOn is set, hide requests are ignored and visible stays true.
        if (!alwaysOn) {
            visible = false;
            showList(false);
        }
    }

    private void showList(final boolean show) {
        if (listView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * A single item has no timeline.
     */
    @Override
    public void onViewStateChange(ViewDescriptor viewDescriptor, boolean ready) {
        // A descriptor naming one media item means a single-item view, which closes the navigator
        // unless alwaysOn is set.
        if (viewDescriptor.mediaItem != null) {
            hideTimelineNavigator(TimelineEvent.SYSTEM_CLOSE);
        }
    }

    @Override
    public void onTimelineChanged(List<TimelineEntry> timeline) {
        final List<TimelineMarker> newRows = new ArrayList<TimelineMarker>();
        final Calendar calendar = Calendar.getInstance();
        // Running total of entry counts, so each row's collectionIndex is the grid position of its
        // first item; for entries of 5, 3 and 2 items the rows get 0, 5 and 8.
        int index = 0;
        // A new year container is made whenever an entry's year differs from the previous dated
        // entry's year, so entries must come grouped by year to get one container per year.
        TimelineMarkerContainer year = null;
        // An empty view has no timeline, so no markers.
        for (TimelineEntry entry : timeline == null ? Collections.<TimelineEntry>emptyList() : timeline) {
            if (entry.isNoDate()) {
                final TimelineMarkerContainer noDate = new TimelineMarkerContainer(
                        activity.getString(R.string.adrive_gallery_common_timeline_no_date), 0, 0, 1);
                noDate.collectionIndex = index;
                newRows.add(noDate);
            } else {
                // Day 1 of the entry's month, giving the weekday stored in the year and month
                // rows.
                calendar.set(entry.getYear(), entry.getMonth(), 1);
                if (year == null || year.year != entry.getYear()) {
                    // The year row takes the index of the first month seen for it, so tapping the
                    // year jumps to that month's first item.
                    year = new TimelineMarkerContainer(String.valueOf(entry.getYear()), entry.getYear(), 0, 1,
                            calendar.get(Calendar.DAY_OF_WEEK));
                    year.collectionIndex = index;
                    year.fontStyle = yearStyle;
                    newRows.add(year);
                }
                final TimelineMarker month = new TimelineMarker(
                        activity.getString(TimelineMonthResources.MONTHS_FULL[entry.getMonth()]), entry.getYear(),
                        entry.getMonth(), 1, calendar.get(Calendar.DAY_OF_WEEK), 12);
                month.collectionIndex = index;
                month.fontStyle = monthStyle;
                month.selectedFontStyle = activeMonthStyle;
                // The month is both a sub item of its year, which select searches to highlight the
                // year, and its own row right after it.
                year.addMarker(month);
                newRows.add(month);
            }
            // No-date entries add their count too, so rows after them keep the right offset.
            index += entry.getCount();
        }
        // The adapter must only ever see a complete list, so the swap and the change notice run
        // together on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rows.clear();
                rows.addAll(newRows);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Highlights the row, and the year that holds it.
     */
    private void select(TimelineMarker selected) {
        // Every row is reset, so one label and at most the one year holding it stay highlighted;
        // selecting a year row highlights only its label, as a container doesn't hold itself.
        for (TimelineMarker row : rows) {
            row.isLabelHighlighted = row == selected;
            row.isContainerHighlighted = row instanceof TimelineMarkerContainer
                    && ((TimelineMarkerContainer) row).getSubItems().contains(selected);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each style setter only stores the resource; call it before the timeline arrives, as existing
     * rows keep their style.
     */
    public final void setYearStyle() {
        yearStyle = R.style.timeline_year;
    }

    public final void setMonthStyle() {
        monthStyle = R.style.timeline_month;
    }

    public final void setActiveMonthStyle() {
        activeMonthStyle = R.style.timeline_active_month;
    }
}
