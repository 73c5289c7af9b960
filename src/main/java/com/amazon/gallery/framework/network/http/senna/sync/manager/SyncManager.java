package com.amazon.gallery.framework.network.http.senna.sync.manager;

/**
 * Separates the amount of sync (app, folder, file), given by {@link SyncContext}, from the
 * quality of sync (background or foreground), given by {@link SyncType}.
 */
public interface SyncManager {

    void scheduleForegroundSync(SyncContext context, SyncType type);
    /**
     * Takes no context. The implementation picks the cold boot or app sync task itself.
     */
    void scheduleBackgroundSync();
    boolean isColdBootCompleted();
    void stopForegroundSync();
}
