/*
 * Listens for view state changes and, once a view is ready, asks the sync manager for a foreground
 * sync. The sync is scoped to the viewed tag when the view shows a tag collection, and covers all
 * items otherwise.
 */
package com.amazon.gallery.framework.kindle.activity;

import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewStateListener;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncContext;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncManager;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

/**
 * Keeps what the user looks at in step with the cloud: each new view asks the sync manager for a
 * foreground sync of the viewed collection's items, or of all items.
 */
public final class SennaViewService {

    public final ViewStateListener viewStateChangeListener = new NoOpViewStateListener() {
        @Override
        public void onViewStateChange(final ViewDescriptor viewDescriptor, final boolean ready) {
            // Views that are not yet ready are skipped. A service built without a sync manager
            // never schedules anything.
            if (ready && syncManager != null) {
                // Only a TAG collection narrows the sync to that tag's object id. Every other
                // collection type syncs SyncContext.ALL.
                final SyncContext context = viewDescriptor.collectionType == ViewDescriptor.CollectionType.TAG
                        ? new SyncContext(viewDescriptor.getTag().getObjectId()) : SyncContext.ALL;
                syncManager.scheduleForegroundSync(context, SyncType.FOREGROUND);
            }
        }
    };

    private final SyncManager syncManager;

    public SennaViewService(final SyncManager syncManager) {
        this.syncManager = syncManager;
    }
}
