/*
 * Passes the resource id of the chosen sort menu item to a listener.
 */
package com.amazon.gallery.framework.kindle.activity;

/**
 * Told the id of the sort menu item the user chose.
 */
public interface OnSortingChangedListener {
    void onSortingChanged(int resId);
}
