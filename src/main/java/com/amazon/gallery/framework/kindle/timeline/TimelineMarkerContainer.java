/*
 * Date marker that also acts as an expandable container, collecting ContainerItem children in a
 * list. addMarker and getSubItems are synchronized on the instance. The second constructor passes
 * a day of week of 0 and marks the marker as having no date.
 */
package com.amazon.gallery.framework.kindle.timeline;

import com.amazon.gallery.framework.kindle.timeline.model.ContainerItem;
import com.amazon.gallery.framework.kindle.timeline.model.ExpandableContainer;

import java.util.ArrayList;
import java.util.List;

public final class TimelineMarkerContainer extends TimelineMarker implements ExpandableContainer {
    List<ContainerItem> markers = new ArrayList<>();

    public TimelineMarkerContainer(String title, int year, int month, int dayOfMonth, int dayOfWeek) {
        super(title, year, month, dayOfMonth, dayOfWeek, 12);
    }
    public TimelineMarkerContainer(String dateString, int year, int month, int dayOfMonth) {
        super(dateString, year, month, dayOfMonth, 0, 12);
        this.noDate = true;
    }

    public final synchronized void addMarker(ContainerItem item) {
        markers.add(item);
    }

    @Override
    public final synchronized List<? extends ContainerItem> getSubItems() {
        return markers;
    }
}
