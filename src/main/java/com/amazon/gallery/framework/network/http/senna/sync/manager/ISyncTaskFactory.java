/*
 * Declares how callers obtain sync tasks: one for all media items, one for a single tag's items,
 * an app sync and a cold-boot sync, each for a given SyncType and, for the last two, reporting to
 * a listener.
 */
package com.amazon.gallery.framework.network.http.senna.sync.manager;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.http.senna.SennaSyncListener;
import com.amazon.gallery.framework.network.http.senna.sync.tasks.SyncTask;

public interface ISyncTaskFactory {
    SyncTask getAllMediaItemsTask(SyncType syncType);

    SyncTask getMediaItemsTask(ObjectID keyId, SyncType syncType);

    SyncTask getAppSyncTask(SennaSyncListener callback, SyncType syncType);

    SyncTask getColdBootTask(SennaSyncListener callback, SyncType type);
}
