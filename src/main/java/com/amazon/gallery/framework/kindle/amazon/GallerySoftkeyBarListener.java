/*
 * Callback pair notified when a softkey bar expands or collapses.
 */
package com.amazon.gallery.framework.kindle.amazon;

public interface GallerySoftkeyBarListener {
    void onSoftkeyBarExpanded();
    void onSoftkeyBarCollapsed();
}
