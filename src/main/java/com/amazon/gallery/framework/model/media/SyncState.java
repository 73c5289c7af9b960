/*
 * Plain enum stored on each media item through getSyncState and setSyncState; it holds no
 * transition logic of its own.
 */
package com.amazon.gallery.framework.model.media;

/**
 * Where a media item stands with the cloud. NONE is a device item that was never queued for
 * upload; the AUTO states belong to items that auto save queued.
 */
public enum SyncState {
    NONE,
    PENDING,
    PENDING_AUTO,
    SYNCING,
    SYNCED,
    SYNC_ERROR_TRANSIENT_AUTO,
    SYNC_ERROR_TERMINAL
}
