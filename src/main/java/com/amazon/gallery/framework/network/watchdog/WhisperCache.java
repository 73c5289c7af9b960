/*
 * Android service that prefetches images. init must supply its collaborators before the first
 * start. Each onStartCommand hands one fillCache run to the network executor, and that run stops
 * the service for its own start id. fillCache walks the items newest first and fetches, for each
 * cloud item, a thumbnail and a full-size image, each only until its own limit is reached,
 * skipping images already in the disk store.
 */
package com.amazon.gallery.framework.network.watchdog;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.download.GalleryDownloadManager;

/**
 * Keeps the newest cloud photos on the device, so that they show at once on a second screen:
 * each start fetches the thumbnails of the newest items and the full-size images of the newest
 * few, within the given limits, into the disk store. It waits while the network may not be used
 * for prefetching and while the user's own downloads run.
 */
public class WhisperCache extends Service {
    private static final String TAG = WhisperCache.class.getName();
    /** The longer side of a cached thumbnail and of a cached full-size image. */
    private static final int THUMB_SIZE = 512;
    /**
     * Each size is passed as both width and height, so images are scaled to fit a square with that
     * side.
     */
    private static final int FULL_SIZE = 2048;

    /**
     * These limits count the cloud items tried, not the images downloaded: an item whose image is
     * already on disk still uses up a place.
     */
    private final int fetchThumbLimit;
    private final int fetchFullLimit;
    /**
     * These fields are set by init and are null until then, so onStartCommand and fillCache depend
     * on init having run first.
     */
    private NetworkExecutor networkExecutor;
    private NetworkConnectivity networkConnectivity;
    private DiskStore diskStore;
    private NetworkStore networkStore;
    private MediaItemDao mediaItemDao;
    private ActiveAccountAccessor accountAccessor;
    private GalleryDownloadManager downloadManager;

    public WhisperCache(int fetchThumbLimit, int fetchFullLimit) {
        this.fetchThumbLimit = fetchThumbLimit;
        this.fetchFullLimit = fetchFullLimit;
    }

    public final void init(NetworkExecutor networkExecutor, NetworkConnectivity networkConnectivity, DiskStore diskStore,
                           NetworkStore networkStore, MediaItemDao mediaItemDao, ActiveAccountAccessor accountAccessor,
                           GalleryDownloadManager downloadManager) {
        this.networkExecutor = networkExecutor;
        this.networkConnectivity = networkConnectivity;
        this.diskStore = diskStore;
        this.networkStore = networkStore;
        this.mediaItemDao = mediaItemDao;
        this.accountAccessor = accountAccessor;
        this.downloadManager = downloadManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The walk is handed to the network executor, so onStartCommand returns without waiting
        // for it.
        networkExecutor.executeBackground(new NetworkExecutor.NetworkOperation<Integer>() {
            @Override
            public Integer get() {
                int fetched = fillCache();
                GLogger.i(TAG, "Cached %d images", fetched);
                // stopSelf with this start id stops the service only if no later start has come
                // in, so an overlapping start keeps the service alive for its own run.
                stopSelf(startId);
                return fetched;
            }
        });
        // If the process is killed, the service is not restarted for this start; the next start
        // fills the cache again.
        return START_NOT_STICKY;
    }

    /**
     * Returns how many images were fetched.
     */
    final int fillCache() {
        int fetched = 0;
        int thumbs = 0;
        int fulls = 0;
        // Sorting on date_created in descending order puts the newest items first, so the limits
        // cover the newest items.
        SortOrder newestFirst = new SortOrder("date_created", SortOrder.Order.DESC);
        for (MediaItem item : mediaItemDao.getAllItems(newestFirst).getMediaItems()) {
            // The walk ends once both limits are used up. Example with limits 3 and 1: the first
            // cloud item gets both images, the next two get thumbnails only, and the loop stops
            // before the fourth.
            if (thumbs >= fetchThumbLimit && fulls >= fetchFullLimit) {
                break;
            }
            // Local items are skipped without using up either limit.
            if (!MediaItemUtil.isCloudMediaItem(item)) {
                continue;
            }
            // These checks run before every item, so signing out, a user download starting, or
            // prefetch access being lost stops the walk midway.
            if (accountAccessor.getActiveAccount() == null || downloadManager.hasIncompleteDownloads()
                    || !networkConnectivity.isNetworkAccessAllowed(NetworkConnectivity.NetworkOperationType.PREFETCH_BACKGROUND)) {
                break;
            }
            // The counter rises even when the fetch is skipped or fails, so the limit counts items
            // tried, while fetched counts only real downloads.
            if (thumbs++ < fetchThumbLimit && fetch(item, THUMB_SIZE)) {
                fetched++;
            }
            if (fulls++ < fetchFullLimit && fetch(item, FULL_SIZE)) {
                fetched++;
            }
        }
        return fetched;
    }

    private boolean fetch(MediaItem item, int size) {
        // An image already in the disk store is not fetched and gives false; otherwise the result
        // is whether the network store loaded the image synchronously on this thread.
        return !diskStore.getAsset(item, size, size, Asset.AssetType.JPG).getAsset().exists()
                && networkStore.loadContentSynchronously(item, size, size, ScaleMode.SCALE_TO_FIT, Asset.AssetType.JPG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: clients start the service and it stops itself.
        return null;
    }
}
