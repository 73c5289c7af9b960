package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

/**
 * Brings the media items and folder tags up to date with the device's media store. The notify
 * flag says whether DAO observers are told of the changes.
 */
public interface MediaStoreSyncProvider {
    /**
     * Syncs on the calling thread and tells observers.
     */
    void syncMediaStore();

    /**
     * Syncs on the calling thread.
     */
    void syncMediaStore(boolean notify);

    /**
     * Syncs on a background thread and tells observers.
     */
    void syncMediaStoreAsync();
}
