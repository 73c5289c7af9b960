/*
 * Gives the Nitro contextual bar a fixed localized title and an empty subtitle.
 */
package com.amazon.gallery.thor.app.ui.cab;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.photos.R;

/**
 * Title updator
 */
public final class NitroCabTitleUpdator implements TitleUpdater {
    private final Context context;

    public NitroCabTitleUpdator(Context context) {
        this.context = context;
    }

    @Override
    public String getTitle() {
        Resources resources = context.getResources();
        return resources.getString(R.string.adrive_gallery_nitro_cab_title);
    }

    @Override
    public String getSubTitle(int numOfSelectables) {
        // Empty whatever the count, so the selection count never appears on this bar.
        return "";
    }
}
