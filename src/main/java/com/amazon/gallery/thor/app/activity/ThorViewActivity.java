/*
 * View activity for this app that passes the gallery activity bean set and
 * ThorGalleryActivityParams.VIEW_PARAMS to the base ViewActivity.
 */
package com.amazon.gallery.thor.app.activity;

import com.amazon.gallery.framework.kindle.activity.ViewActivity;
import com.amazon.gallery.thor.di.GalleryActivityBeans;

public class ThorViewActivity extends ViewActivity {

    public static final String TAG = ThorViewActivity.class.getName();
    public ThorViewActivity() {
        super(new GalleryActivityBeans(), ThorGalleryActivityParams.VIEW_PARAMS);
    }
}
