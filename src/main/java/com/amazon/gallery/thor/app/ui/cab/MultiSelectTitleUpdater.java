/*
 * Supplies the multi-select bar's fixed localized title and a subtitle that shows the selection
 * count.
 */
package com.amazon.gallery.thor.app.ui.cab;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.photos.R;

/**
 * This class controls the title and subtitle in the multi select CAB
 */
public final class MultiSelectTitleUpdater implements TitleUpdater {
    private final Context context;

    public MultiSelectTitleUpdater(Context context) {
        this.context = context;
    }

    @Override
    public String getTitle() {
        Resources resources = context.getResources();
        return resources.getString(R.string.adrive_gallery_common_context_bar_title);
    }

    @Override
    public String getSubTitle(int numOfSelectables) {
        Resources resources = context.getResources();
        // For 3 selected items the subtitle is "3", a space, then the localized selection string;
        // resources are looked up again on each call.
        return numOfSelectables + " " + resources.getString(R.string.adrive_gallery_common_context_bar_selection);
    }
}
