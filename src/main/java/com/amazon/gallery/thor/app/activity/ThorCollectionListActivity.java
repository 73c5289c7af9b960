/*
 * Configures the framework's collection list with this app's collection-list parameters and names
 * ThorLauncherActivity as the screen a chosen collection opens in.
 */
package com.amazon.gallery.thor.app.activity;

import com.amazon.gallery.framework.kindle.activity.CollectionListActivity;

/**
 * The collection list of this app: a collection opens in its launcher.
 */
public class ThorCollectionListActivity extends CollectionListActivity {

    public ThorCollectionListActivity() {
        super(ThorGalleryActivityParams.COLLECTION_LIST_PARAMS);
    }

    @Override
    protected Class getLauncherActivityClass() {
        return ThorLauncherActivity.class;
    }
}
