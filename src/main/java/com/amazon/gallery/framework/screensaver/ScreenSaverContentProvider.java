/*
 * Serves media items to the screensaver through the shared MediaItemContentProvider, using
 * date-taken ordering. onCreate fills the inherited DAO and store fields from the application's
 * BeanFactory. It also adds one extra call method that returns the screensaver preferences as a
 * Bundle.
 */
package com.amazon.gallery.framework.screensaver;

import android.os.Bundle;

import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.gallery.share.MediaItemContentProvider;
import com.amazon.gallery.framework.kindle.GalleryApplication;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.screensaver.preference.ScreenSaverSharedPreferences;

public class ScreenSaverContentProvider extends MediaItemContentProvider {
    private static final String REAL_TAG = ScreenSaverContentProvider.class.getName();
    private static final MediaItemSortType MEDIA_ITEMS_CREATED_DATE_DESC = MediaItemSortType.DATE_TAKEN_DESC;
    private static final MediaItemSortType MEDIA_ITEMS_CREATED_DATE_ASC = MediaItemSortType.DATE_TAKEN_ASC;

    private ScreenSaverSharedPreferences screenSaverSharedPreferences;

    @Override
    public boolean onCreate() {
        // The provider's context must be a GalleryApplication, otherwise this cast throws
        // ClassCastException. Every inherited field is set before super.onCreate() runs, and its
        // result is returned.
        BeanFactory beanFactory = ((GalleryApplication) getContext()).getBeanFactory();
        this.mediaItemDao = beanFactory.getBean(Keys.MEDIA_ITEM_DAO);
        this.tagDao = beanFactory.getBean(Keys.LOCAL_TAG_DAO);
        this.diskStore = beanFactory.getBean(Keys.DISK_STORE);
        this.networkStore = beanFactory.getBean(Keys.NETWORK_STORE);
        this.galleryDBConnectionManager = beanFactory.getBean(Keys.DB_CONNECTION_MANAGER);

        this.screenSaverSharedPreferences = new ScreenSaverSharedPreferences(getContext());

        return super.onCreate();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the exact method name "GetScreenSaverPreferences" is handled here; any other name,
        // including null, goes to the parent call.
        if ("GetScreenSaverPreferences".equals(method)) {
            return screenSaverSharedPreferences.toBundle();
        }

        return super.call(method, arg, extras);
    }

    @Override
    protected final SortOrder getDescendingOrder() {
        // Newest photos come first, sorted by date taken.
        return MEDIA_ITEMS_CREATED_DATE_DESC.getSortOrder();
    }

    @Override
    protected final SortOrder getAscendingOrder() {
        // Oldest photos come first, sorted by date taken.
        return MEDIA_ITEMS_CREATED_DATE_ASC.getSortOrder();
    }

}
