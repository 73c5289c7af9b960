/*
 * Provides a softkey bar, its float height for a Context, and an update hook.
 */
package com.amazon.gallery.framework.kindle.amazon;

import android.content.Context;

public interface GallerySoftkeyBarManager {
    float getHeight(Context context);
    GallerySoftkeyBar getSoftkeyBar();
    void update();
}
