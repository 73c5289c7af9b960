/*
 * Serves a fixed list of fragments to a view pager: the page count is the list size and each
 * position returns the entry at that index. The list is stored as passed, so changes to it change
 * the pages.
 */
package com.amazon.gallery.framework.gallery.ftue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class PagedFragmentViewAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public PagedFragmentViewAdapter(FragmentManager fragmentManager, List<Fragment> pages) {
        super(fragmentManager);
        this.fragments = pages;
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    @Override
    public final Fragment getItem(int pagePosition) {
        return this.fragments.get(pagePosition);
    }
}
