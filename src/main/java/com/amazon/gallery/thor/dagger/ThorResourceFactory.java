package com.amazon.gallery.thor.dagger;

import android.content.res.Resources;

import com.amazon.gallery.framework.kindle.amazon.GalleryResourceFactory;

/**
 * Looks up an orange color from resources on first use and caches it in a field, with -1 meaning
 * not yet loaded.
 */
public final class ThorResourceFactory implements GalleryResourceFactory {

    Resources res;
    private int orange = -1;
    private int white = -1;

    public ThorResourceFactory(final Resources res) {
        this.res = res;
    }

    @Override
    public final int getOrange() {
        // A resolved color whose value is -1 is looked up again on every call.
        if (orange == -1) {
            orange = res.getColor(33882119);
        }
        return orange;
    }
}
