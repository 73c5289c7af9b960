/*
 * Builds sync tasks that receive this factory as their context. Each app-level request, whether
 * app, all items or cold boot, becomes the same three-step chain wrapped in an app sync task,
 * while a tag request becomes a single media items task. The stored DAOs, REST client, network
 * executor and cover id store are what those tasks read through their ctx when they run.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.SennaSyncListener;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncSemaphore;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncTaskFactory;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SyncTaskFactory} impl for Senna.
 */
public final class SyncTaskFactoryImpl implements SyncTaskFactory {

    protected final Context context;
    protected final SharedPreferences sharedPreferences;
    protected final NetworkConnectivity networkConnectivity;
    protected final NetworkExecutor networkExecutor;
    protected final RestClient restClient;
    protected final MediaItemDao mediaItemDao;
    protected final TagDao tagDao;
    protected final CoverIdWarehouse coverIdWarehouse;
    protected final ActiveAccountAccessor accountAccessor;

    protected final SyncSemaphore syncSemaphore = new SyncSemaphore();

    public SyncTaskFactoryImpl(Context context, SharedPreferences sharedPreferences,
                               NetworkConnectivity networkConnectivity, NetworkExecutor networkExecutor,
                               RestClient restClient, MediaItemDao mediaItemDao, TagDao tagDao,
                               CoverIdWarehouse coverIdWarehouse, ActiveAccountAccessor accountAccessor) {
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.networkConnectivity = networkConnectivity;
        this.networkExecutor = networkExecutor;
        this.restClient = restClient;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.coverIdWarehouse = coverIdWarehouse;
        this.accountAccessor = accountAccessor;
    }

    @Override
    public final SyncTask getAppSyncTask(SennaSyncListener syncCallback, SyncType syncType) {
        // Order matters: the tag list task runs first, the media items pass then reads the
        // unsynchronized tag ids as they stand after it, and the database update pass runs last.
        final List<SyncTask> tasks = new ArrayList<>(3);
        tasks.add(new SyncTagListTask(this, syncType));
        tasks.add(new SyncTagsMediaItemsTask(this, syncType));
        tasks.add(new DbUpdateSyncTask(this, syncType));
        return new AppSyncTask(this, tasks, syncType, sharedPreferences, syncCallback);
    }

    @Override
    public final SyncTask getAllMediaItemsTask(SyncType syncType) {
        // Passing null means this chain notifies nobody. Because AppSyncTask sets its static flag
        // before the null check, it can still use up the one-time first sync call.
        return getAppSyncTask(null, syncType);
    }

    @Override
    public final SyncTask getColdBootTask(SennaSyncListener syncCallback, SyncType syncType) {
        // Builds the same chain as an app sync, so callers differ only in the listener they pass.
        return getAppSyncTask(syncCallback, syncType);
    }

    @Override
    public final SyncTask getMediaItemsTask(ObjectID tagId, SyncType syncType) {
        // The given type is kept, so a foreground request syncs the tag even when its versions
        // already match.
        return new SyncMediaItemsTask(this, syncType, tagId);
    }
}
