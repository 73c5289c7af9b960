package com.amazon.gallery.thor.dagger;

import android.content.Context;

import com.amazon.android.softkey.SoftkeyBarManager;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyBar;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyBarManager;
import com.amazon.photos.R;

/**
 * Wraps the platform softkey bar manager for the gallery and reports the bar height from a
 * dimension resource.
 */
public final class ThorSoftkeyBarManager implements GallerySoftkeyBarManager {

    private final SoftkeyBarManager softkeyBarManager;

    public ThorSoftkeyBarManager(final SoftkeyBarManager softkeyBarManager) {
        this.softkeyBarManager = softkeyBarManager;
    }

    @Override
    public final GallerySoftkeyBar getSoftkeyBar() {
        // Returns a new adapter around the manager's bar on every call, so adapters are not
        // cached.
        return new ThorSoftkeyBar(softkeyBarManager.getSoftkeyBar());
    }

    @Override
    public final void update() {
        softkeyBarManager.update();
    }

    @Override
    public final float getHeight(final Context context) {
        // The height comes from a resource dimension, in pixels for the context's display, not
        // from the live bar.
        return context.getResources().getDimension(R.dimen.SOFT_KEYS_BAR_HEIGHT);
    }
}
