/*
 * Builds every sync task and also serves as their shared context: tasks read the network executor,
 * REST client, DAOs and cover id warehouse directly from its package-private fields. The static
 * IBFUtility.isMentosAccount flag decides between the dedicated all-items or cold-boot tasks and
 * the plain app sync. SyncAllMediaItemsTask clears that flag when the server shows no ALL album.
 * Each method builds new task objects on every call, so callers never share a task instance.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.gallery.framework.data.dao.ibf.IBFUtility;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.SennaSyncListener;
import com.amazon.gallery.framework.network.http.senna.operations.GetAlbumsOperation;
import com.amazon.gallery.framework.network.http.senna.sync.manager.ISyncTaskFactory;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncSemaphore;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;

import java.util.ArrayList;
import java.util.List;

public final class SyncTaskFactory implements ISyncTaskFactory {
    /**
     * One semaphore per factory, reachable by every task this factory creates.
     */
    final SyncSemaphore syncSemaphore = new SyncSemaphore();

    final Context context;
    final SharedPreferences sharedPreferences;
    final NetworkConnectivity networkConnectivity;
    final NetworkExecutor networkExecutor;
    final RestClient restClient;
    final MediaItemDao mediaItemDao;
    final TagDao tagDao;
    final CoverIdWarehouse coverIdWarehouse;
    final ActiveAccountAccessor accountAccessor;

    public SyncTaskFactory(final Context context, SharedPreferences sharedPrefs, final NetworkConnectivity networkConnectivity,
                           final NetworkExecutor networkExecutor, final RestClient restClient,
                           final MediaItemDao mediaItemDao, final TagDao tagDao, final CoverIdWarehouse coverIdWarehouse,
                           final ActiveAccountAccessor accountAccessor) {
        this.context = context;
        this.sharedPreferences = sharedPrefs;
        this.networkConnectivity = networkConnectivity;
        this.networkExecutor = networkExecutor;
        this.restClient = restClient;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.coverIdWarehouse = coverIdWarehouse;
        this.accountAccessor = accountAccessor;
    }

    @Override
    public SyncTask getAppSyncTask(SennaSyncListener syncCallback, SyncType syncType) {
        // AppSyncTask runs these in list order: the tag list, then the tags' media items, then
        // DbUpdateSyncTask.
        final List<SyncTask> appSyncTasks = new ArrayList<SyncTask>(3);
        appSyncTasks.add(new SyncTagListTask(this, syncType));
        appSyncTasks.add(new SyncTagsMediaItemsTask(this, syncType));
        appSyncTasks.add(new DbUpdateSyncTask(this, syncType));
        return new AppSyncTask(this, appSyncTasks, syncType, sharedPreferences, syncCallback);
    }

    @Override
    public SyncTask getAllMediaItemsTask(SyncType syncType) {
        // Once the flag is cleared, requests for all items get an app sync with no listener.
        if (IBFUtility.isMentosAccount) {
            return new SyncAllMediaItemsTask(this, syncType);
        } else {
            return getAppSyncTask(null, syncType);
        }
    }

    @Override
    public SyncTask getMediaItemsTask(ObjectID tagId, SyncType syncType) {
        // A plain per-tag sync that uses the given tagId as is, with no ALL lookup.
        return new SyncMediaItemsTask(this, syncType, tagId);
    }

    @Override
    public SyncTask getColdBootTask(SennaSyncListener syncListener, SyncType syncType) {
        SyncTask coldbootTask = null;
        if (!IBFUtility.isMentosAccount) {
            coldbootTask = getAppSyncTask(syncListener, syncType);
        } else {
            List<SyncTask> coldbootTasks = new ArrayList<SyncTask>(10);
            // run coldboot sync all task first
            ColdbootSyncAllMediaItemsTask vtAllTask = new ColdbootSyncAllMediaItemsTask(this, syncType);
            coldbootTasks.add(vtAllTask);

            // The three tag list fetches are queued ahead of the per-type media item tasks that
            // query unsynchronized tags.
            coldbootTasks.add(new ColdbootSyncTagListTask(GetAlbumsOperation.AlbumType.ALBUM, this, syncType));
            coldbootTasks.add(new ColdbootSyncTagListTask(GetAlbumsOperation.AlbumType.FOLDER, this, syncType));
            coldbootTasks.add(new ColdbootSyncTagListTask(GetAlbumsOperation.AlbumType.SOURCE, this, syncType));

            coldbootTasks.add(new SyncSourcesMediaItemsTask(this, syncType));
            coldbootTasks.add(new SyncAlbumsTask(this, syncType));
            coldbootTasks.add(new SyncFoldersTask(this, syncType));

            coldbootTasks.add(new DbUpdateSyncTask(this, syncType));

            coldbootTasks.add(vtAllTask);

            // ColdBootSyncTask runs the list in order; if NonMentoAccountException escapes, it
            // runs an app sync task from this factory in its place.
            coldbootTask = new ColdBootSyncTask(this, sharedPreferences, coldbootTasks, syncType, syncListener);
        }
        return coldbootTask;
    }
}
