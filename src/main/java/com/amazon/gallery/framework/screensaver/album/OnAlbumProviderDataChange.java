/*
 * The single callback an album provider invokes on its registered observers.
 */
package com.amazon.gallery.framework.screensaver.album;

/**
 * Told when the albums of a provider may have changed.
 */
public interface OnAlbumProviderDataChange {
    void onAlbumProviderDataChange();
}
