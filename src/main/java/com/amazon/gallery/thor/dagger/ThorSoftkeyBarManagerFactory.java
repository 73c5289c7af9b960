package com.amazon.gallery.thor.dagger;

import android.app.Activity;

import com.amazon.android.softkey.SoftkeyBarManager;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyBarManager;
import com.amazon.gallery.framework.kindle.amazon.SoftkeyBarManagerFactory;

/**
 * Gets the platform softkey bar manager from the activity's "softkeybar" system service and wraps
 * it for the gallery.
 */
public final class ThorSoftkeyBarManagerFactory implements SoftkeyBarManagerFactory {

    @Override
    public final GallerySoftkeyBarManager getSoftkeyBarManager(final Activity activity) {
        // A service of another type causes a ClassCastException here, and each call creates a new
        // wrapper.
        return new ThorSoftkeyBarManager((SoftkeyBarManager)activity.getSystemService("softkeybar"));
    }
}
