/*
 * Contract for an album source. loadAlbums reports through a callback, registered observers hear
 * of changes, and albums and their media items are fetched by album key, optionally in random
 * order.
 */
package com.amazon.gallery.framework.screensaver.album;

import com.amazon.gallery.framework.model.media.MediaItem;

import java.util.List;

/**
 * One source of screensaver albums, looked up by album key.
 */
public interface AlbumProvider {
    void loadAlbums(ScreenSaverAlbumProvider.AlbumLoadCallback callback);

    void registerOnAlbumCollectionChange(OnAlbumProviderDataChange observer);

    boolean containsAlbumKey(String albumId);

    ScreenSaverAlbum getAlbum(String albumId);

    List<MediaItem> getMediaItems(String albumId, boolean useRandomOrder);

    void clearAlbums();
}
