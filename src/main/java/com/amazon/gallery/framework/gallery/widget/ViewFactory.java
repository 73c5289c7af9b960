package com.amazon.gallery.framework.gallery.widget;

import android.view.View;

/**
 * Used to generate views for a grid. The {@link #getView(Object, View)} method returns view that represents the
 * given item. The view may be a new View or an existing View.
 *
 * @param <T> The type of item that this {@link ViewFactory} produces a view for.
 */
public interface ViewFactory<T> {
    /**
     * Get the view for the specified item.
     *
     * @param item The item to get the view of.
     * @param view The {@link View} that we are attempting to recycle. May be null if existing view could not be
     *             recycled, and a new view will be created. This view should be customized and returned to
     *             the Grid.
     * @return The view for the specified item.
     */
    View getView(T item, View view);
}
