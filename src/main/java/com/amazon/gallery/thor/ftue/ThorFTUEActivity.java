/*
 * Runs the framework's first-use screen with this app's layout, passing the launcher parameters'
 * launchCamera setting to the parent constructor.
 */
package com.amazon.gallery.thor.ftue;

import com.amazon.gallery.framework.kindle.activity.FTUEFragmentActivity;
import com.amazon.gallery.thor.app.activity.ThorGalleryActivityParams;
import com.amazon.photos.R;

/**
 * This app's first run and add-photos screen.
 */
public class ThorFTUEActivity extends FTUEFragmentActivity {

    public ThorFTUEActivity() {
        super(ThorGalleryActivityParams.LAUNCHER_PARAMS.launchCamera);
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.ftue_activity;
    }
}
