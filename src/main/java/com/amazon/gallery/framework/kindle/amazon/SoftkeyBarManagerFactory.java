/*
 * Supplies a GallerySoftkeyBarManager for a given Activity.
 */
package com.amazon.gallery.framework.kindle.amazon;

import android.app.Activity;

public interface SoftkeyBarManagerFactory {
    GallerySoftkeyBarManager getSoftkeyBarManager(Activity activity);
}
