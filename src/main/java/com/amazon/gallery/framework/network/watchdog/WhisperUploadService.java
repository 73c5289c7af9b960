/*
 * Uploads local media to the cloud account from one background poll thread. Each run first sends
 * the items the user marked PENDING. Then, if auto-upload is on and network policy allows it, it
 * refills uploadTaskMap from the UploadFilter and uploads each album's queue in turn. A DAO
 * observer on CAMERA and CLOUD tags queues newly added items on a separate executor and forces a
 * poll. Progress, byte counts and stop reasons go to the registered listeners. Preferences, power
 * and network events reshape or pause polling, and the run does nothing until init has been
 * called.
 */
package com.amazon.gallery.framework.network.watchdog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.TextureHashKey;
import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.service.DeviceAwareService;
import com.amazon.gallery.foundation.utils.thread.NamedThreadPoolFactory;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTagPropertyObserver;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.kindle.notifications.NotificationState;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.exceptions.AccountLockedException;
import com.amazon.gallery.framework.network.exceptions.CloudStorageLimitException;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.PollThread;
import com.amazon.gallery.framework.network.http.adrive.operations.StorageInformation;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.multiqueueuploader.QueueType;
import com.amazon.gallery.framework.network.upload.DeviceAttributeStore;
import com.amazon.photos.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

/**
 * Bound and started service. Starting, binding and rebinding all wake the poll thread, which does
 * every upload on its own thread.
 */
public class WhisperUploadService extends DeviceAwareService {

    /**
     * Supplies the active account. A null account makes the poll run, queueUploadPhotos and
     * uploadPendingItems return without doing any work.
     */
    private ActiveAccountAccessor accountAccessor;
    private static final String TAG = WhisperUploadService.class.getName();
    /**
     * Set when a storage check fails or the cloud reports its storage limit. It stretches the poll
     * interval to 60 minutes only once, restores 5 minutes once space returns, and picks NO_SPACE
     * over UNKNOWN_PROBLEM at the end of a pending run.
     */
    private volatile boolean lastUploadOutOfSpace = false;
    /**
     * Set by an auto-save cancel or by a preference change that disables auto-upload or network
     * access. uploadPhotos checks it before each item, and each poll run clears it before the
     * auto-upload phase.
     */
    boolean abort = false;
    /**
     * Cleared at the start of each uploadPendingItems pass and checked before each item in it, so
     * a cancel ends the pass after the item that is in flight.
     */
    private volatile boolean manualCanceled = false;
    /**
     * Per-album upload queues, filled by the observer and by queueUploadPhotos. Writers lock the
     * map itself, so creating a queue and adding to it happen as one step.
     */
    protected final Map<Tag, Queue<MediaItem>> uploadTaskMap = new ConcurrentHashMap<Tag, Queue<MediaItem>>();
    /**
     * Threads are dropped after 60 idle seconds, and the LinkedBlockingQueue has no bound, so
     * observer tasks wait rather than being rejected.
     */
    private Executor queuePhotosExecutor = NamedThreadPoolFactory.newThreadPool(
            "WhisperUploadQueueService", 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private UploadFilter filter;
    protected ForegroundServiceHandler foregroundServiceHandler;
    private MediaTagPropertyObserverImpl mediaTagPropertyObserver;
    public interface WhisperUploadNotificationListener {
        void onUploadProgressChanged(Tag album, int current, int total);
        void onUploadStateChanged(Tag album, NotificationState state);
        void onUploadBytesChanged(Tag album, long uploaded, long total);
    }
    protected MediaItemDao mediaItemDao;
    protected NetworkExecutor networkExecutor;
    protected RestClient restClient;
    protected TagDao tagDao;
    protected NetworkConnectivity networkManager;

    /**
     * Returns the active account, or null when there is none.
     */
    final String getAmazonAccount() {
        return accountAccessor.getActiveAccount();
    }

    /**
     * Plain HashSet, guarded by the service lock that registration and the three notify methods
     * all take.
     */
    private final Set<WhisperUploadNotificationListener> listeners
            = new HashSet<WhisperUploadNotificationListener>();
    /**
     * Stays -1 until init sets it to the album-name string, which each upload operation receives
     * as its folder name.
     */
    private int defaultUploadFolderStringId = -1;
    private DeviceAttributeStore deviceAttributeStore;
    /**
     * Listener callbacks run on the uploading thread while the service lock is held, so a callback
     * that registers a listener from another thread would wait for this loop to end.
     */
    private synchronized void notify(Tag album, int current, int total) {
      for (WhisperUploadNotificationListener listener : listeners) {
          listener.onUploadProgressChanged(album, current, total);
      }
    }

    private synchronized void notifyBytes(Tag album, long uploaded, long total) {
        for (WhisperUploadNotificationListener listener : listeners) {
            listener.onUploadBytesChanged(album, uploaded, total);
        }
    }

    /**
     * Where an upload stops: the album is null for the items the user queued.
     */
    private synchronized void notifyState(Tag album, NotificationState state) {
        for (WhisperUploadNotificationListener listener : listeners) {
            listener.onUploadStateChanged(album, state);
        }
    }

    /**
     * Connected but not allowed to upload gives WAITING_FOR_WIFI; not connected gives NO_NETWORK.
     */
    private NotificationState networkState() {
        return networkManager.isNetworkConnected() ? NotificationState.WAITING_FOR_WIFI : NotificationState.NO_NETWORK;
    }

    /**
     * A listener added twice is held once, because the set ignores duplicates.
     */
    public final synchronized void registerListener(WhisperUploadNotificationListener listener) {
          listeners.add(listener);
    }
    public final synchronized void deregisterListener(WhisperUploadNotificationListener listener) {
        listeners.remove(listener);
    }
    /**
     * Only init sets this. The poll run checks it before touching any collaborator.
     */
    private boolean initialized = false;
    /**
     * Defaults mean auto-upload is off and uploads are Wi-Fi only until the preferences are first
     * read, either by a poll run or by this listener.
     */
    private volatile boolean allowAutoUpload = false;
    private volatile boolean wifiOnly = true;
    /**
     * Re-reads both keys on any preference change, whatever the key.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferencesListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                                            final String key) {
                    final boolean wasAutoUploadEnabled = allowAutoUpload;
                    allowAutoUpload = sharedPreferences.getBoolean(
                            "auto_upload_photos_key", false);
                    wifiOnly = !sharedPreferences.getBoolean(
                            "wan_allowed_key", false);
                    // Only a change from disabled to enabled wakes the poll thread, so edits to
                    // unrelated keys do not start a run.
                    if (!wasAutoUploadEnabled && allowAutoUpload) {
                        uploadQueuePollThread.signal();
                    }
                    // If the service has not cached its preferences yet, it caches the default
                    // preferences, reads both keys from them and registers this listener there.
                    if (WhisperUploadService.this.sharedPreferences == null) {
                        WhisperUploadService.this.sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(WhisperUploadService.this);
                        allowAutoUpload = WhisperUploadService.this.sharedPreferences.getBoolean(
                                "auto_upload_photos_key", false);
                        wifiOnly = !WhisperUploadService.this.sharedPreferences.getBoolean(
                                "wan_allowed_key", false);
                        WhisperUploadService.this.sharedPreferences
                                .registerOnSharedPreferenceChangeListener(
                                        WhisperUploadService.this.sharedPreferencesListener
                                );
                    }
                    // Turning auto-upload off, or a Wi-Fi-only setting while on mobile data, stops
                    // the album upload in progress at its next item.
                    if (!allowAutoUpload || !isNetworkAccessAllowed()){
                        abort = true;
                    }
                }
            };
    /**
     * The operation type follows wifiOnly: WIFI_ONLY_UPLOAD when it is set, MOBILE_UPLOAD
     * otherwise.
     */
    private boolean isNetworkAccessAllowed() {
        return networkManager.isNetworkAccessAllowed(this.wifiOnly ?
                NetworkConnectivity.NetworkOperationType.WIFI_ONLY_UPLOAD :
                NetworkConnectivity.NetworkOperationType.MOBILE_UPLOAD);

    }
    /**
     * Stores the collaborators and registers one observer for both the CAMERA and CLOUD tag
     * properties. From then on, DAO changes can queue items even before the first poll.
     * initialized is set last, after registration.
     */
    public final void init(UploadFilter filter,
                           NetworkExecutor networkExecutor,
                           NetworkConnectivity networkManager, RestClient restClient,
                           TagDao tagDao, MediaItemDao mediaItemDao,
                           ActiveAccountAccessor accountAccessor,
                           DeviceAttributeStore deviceAttributeStore) {
        this.networkExecutor = networkExecutor;
        this.restClient = restClient;
        this.networkManager = networkManager;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.accountAccessor = accountAccessor;
        this.filter = filter;
        this.defaultUploadFolderStringId =
                R.string.adrive_gallery_common_cloud_camera_album_name;
        this.deviceAttributeStore = deviceAttributeStore;
        mediaTagPropertyObserver = new MediaTagPropertyObserverImpl();
        mediaItemDao.registerObserverByTagProperty(mediaTagPropertyObserver, TagProperty.CAMERA);
        mediaItemDao.registerObserverByTagProperty(mediaTagPropertyObserver, TagProperty.CLOUD);
        initialized = true;
    }

    /**
     * Uploads what auto-save selects and tells the auto-save manager of the progress.
     */
    public final void init(NetworkExecutor networkExecutor, NetworkConnectivity networkManager,
                           RestClient restClient, TagDao tagDao, MediaItemDao mediaItemDao,
                           ActiveAccountAccessor accountAccessor, AutoSaveManager autoSaveManager,
                           Profiler profiler) {
        // Passes a null DeviceAttributeStore, then registers the auto-save manager so it receives
        // every progress, byte and state callback.
        init(autoSaveManager.getUploadFilter(), networkExecutor, networkManager, restClient, tagDao, mediaItemDao,
                accountAccessor, null);
        registerListener(autoSaveManager);
    }

    /**
     * Stops auto-save after the item it uploads, or takes the items the user chose out of the
     * upload queue and ends their run after the item it sends.
     */
    public final void cancelUpload(QueueType queueType) {
        // The AUTO_SAVE type only raises abort. Every other type resets each PENDING item to NONE,
        // so the next pending pass no longer finds it.
        if (queueType == QueueType.AUTO_SAVE) {
            abort = true;
        } else {
            manualCanceled = true;
            for (MediaItem item : mediaItemDao.getItemsBySyncState(SyncState.PENDING).getMediaItems()) {
                setSyncStateHelper(SyncState.NONE, item);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sync of the given version keeps the service in the foreground while it uploads.
        int syncVersion = intent == null ? 0 : intent.getIntExtra("foreground", 0);
        if (syncVersion > 0 && foregroundServiceHandler != null) {
            foregroundServiceHandler.startForeground(this, syncVersion);
        }
        // A thread that is already alive is signalled instead of being started a second time.
        if(uploadQueuePollThread.isAlive()) {
            GLogger.i(TAG, "PollThred already running. Signalling.");
            uploadQueuePollThread.signal();
        } else {
            GLogger.i(TAG, "Starting PollThred");
            uploadQueuePollThread.start();
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * On external power the thread polls every 5 minutes; on battery, every 60 minutes.
     */
    @Override
    protected final void onPowerConnected() {
        uploadQueuePollThread.setPollInterval(5L, POLL_INTERVAL_UNIT, PollThread.PollType.BACKGROUND);
    }

    @Override
    protected final void onPowerDisconnected() {
        uploadQueuePollThread.setPollInterval(60L,
                POLL_INTERVAL_UNIT, PollThread.PollType.BACKGROUND);
    }

    /**
     * Network events pause and resume polling rather than changing its interval.
     */
    @Override
    protected final void onNetworkConnected() {
        uploadQueuePollThread.resumePolling();
    }

    @Override
    protected final void onNetworkDisconnected() {
        uploadQueuePollThread.pausePolling();
    }


    /**
     * Every interval passed to setPollInterval is in minutes, so 5L means five minutes.
     */
    private static final TimeUnit POLL_INTERVAL_UNIT = TimeUnit.MINUTES;

    /**
     * Each run follows this order: pending items, then preference caching, then rebuilding the
     * auto-upload queues and uploading albums one after another. The first interval is 5 minutes
     * in the background.
     */
    private PollThread uploadQueuePollThread = new PollThread("WhisperUploadService.QueuePollThread", new Runnable() {
        public void run() {
            if (initialized) {

                String activeAmazonAccount = getAmazonAccount();
                if (activeAmazonAccount == null) {
                    return;
                }
                // Created once per run, so storage information is fetched at most once on success.
                // The pending pass and the album passes share it and subtract each upload's size
                // from it.
                final LazyStorageInfo lazyStorageInfo =
                        new LazyStorageInfo();
                try {
                    // Pending items go first. When the network is down or not allowed, listeners
                    // only learn why if some item is still PENDING.
                    if (networkManager.isNetworkConnected() && isNetworkAccessAllowed()) {
                        uploadPendingItems(lazyStorageInfo);
                    } else if (!mediaItemDao.getItemsBySyncState(SyncState.PENDING).getMediaItems().isEmpty()) {
                        notifyState(null, networkState());
                    }
                    // Clearing abort here means a cancel raised during the pending pass does not
                    // stop this run's album uploads.
                    abort = false;
                    // The first run caches the preferences and registers the listener. Before
                    // that, allowAutoUpload is still false.
                    if (sharedPreferences == null) {
                        sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(WhisperUploadService.this);
                        allowAutoUpload = sharedPreferences.getBoolean(
                                "auto_upload_photos_key", false);
                        wifiOnly = !sharedPreferences.getBoolean(
                                "wan_allowed_key", false);
                        sharedPreferences.registerOnSharedPreferenceChangeListener(
                                sharedPreferencesListener
                        );
                    }
                    if (allowAutoUpload && isNetworkAccessAllowed()) {
                        final int nQueued;
                        // Clearing and refilling under the map lock keeps observer writes from
                        // landing between the two steps. Anything the observer queued earlier is
                        // replaced by what the filter returns now.
                        synchronized (uploadTaskMap) {
                            uploadTaskMap.clear();
                            nQueued = queueUploadPhotos();
                        }
                        // The album loop runs only when something was queued and the device is
                        // still connected. Each album is uploaded in turn on this thread.
                        if (nQueued > 0) {
                            if (networkManager.isNetworkConnected()) {
                                for (Tag album : uploadTaskMap.keySet()) {
                                    uploadPhotos(lazyStorageInfo, activeAmazonAccount, album, uploadTaskMap.get(album));
                                }
                            }
                        }
                    }
                } catch (NoStorageInfoAvailableException e) {
                    // A failed storage lookup ends the whole run; the next poll tries again.
                    GLogger.ex(TAG, "Cat't get storage information", e);
                }
            }
        }
    }, 5L, POLL_INTERVAL_UNIT, PollThread.PollType.BACKGROUND);

    /**
     * Null until a poll run or the preference listener caches it. Once it is set, the listener is
     * registered on it, which lets onDestroy unregister it.
     */
    private SharedPreferences sharedPreferences;


    /**
     * Local clients call getService on this binder to reach the service and register listeners.
     */
    private final ServiceBinder binder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        public final WhisperUploadService getService() {
            return WhisperUploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        bind();
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        bind();
    }

    /**
     * Returning true makes Android call onRebind for later binds, which signals the poll thread
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        return true;
    }

    private void bind() {
        uploadQueuePollThread.signal();
        GLogger.i(TAG, "Signaling whisper upload poll thread.");
    }

    /**
     * Unregisters the preference listener, interrupts the poll thread and waits for it to end, and
     * only then removes the DAO observer.
     */
    @Override
    public void onDestroy() {
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferencesListener);
        }
        try {
            uploadQueuePollThread.interrupt();
            uploadQueuePollThread.join();
        } catch (InterruptedException e) {
            GLogger.e(TAG, "InterruptedException while waiting for whisper " +
                    "upload poll thread to terminate", e);
        }
        mediaItemDao.unregisterObserver(mediaTagPropertyObserver, TagProperty.CAMERA);
        mediaItemDao.unregisterObserver(mediaTagPropertyObserver, TagProperty.CLOUD);
    }

    /**
     * Observer for both tag properties. It does its queueing on queuePhotosExecutor, so the
     * callback returns without walking the change list itself.
     */
    private final class MediaTagPropertyObserverImpl implements MediaTagPropertyObserver{

        @Override
        public final void onMediaItemCollectionChanged(final TagProperty property,
                                                       final ChangeList<MediaItem> changeList) {
            // Only additions are read, so removals and other change types queue nothing.
            if (property == TagProperty.CAMERA || property == TagProperty.CLOUD) {
                queuePhotosExecutor.execute(new Runnable() {
                    public final void run() {
                        int nQueued = 0;
                        final Set<MediaItem> mediaItems = changeList
                                .getChangeListForType(ChangeList.ChangeType.ADDED);
                        // Queue each added item under the first of its tags that has the property
                        nextItem: for (MediaItem item : mediaItems) {
                            for (Tag album : item.getTags()) {
                                if (album.hasProperty(property)) {
                                    queuePhotoToUpload(album, item);
                                    nQueued++;
                                    continue nextItem;
                                }
                            }

                        }
                        // A forced run is requested only when at least one item was queued.
                        if (nQueued > 0) {
                            uploadQueuePollThread.signalForceRun();
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the album's queue on first use. An item queued twice is held twice, because
     * ConcurrentLinkedQueue keeps duplicates.
     */
    protected final void queuePhotoToUpload(Tag album, MediaItem item) {
        synchronized (uploadTaskMap) {
            if (!uploadTaskMap.containsKey(album)) {
                uploadTaskMap.put(album, new ConcurrentLinkedQueue<MediaItem>());
            }
            uploadTaskMap.get(album).add(item);
        }
    }

    /**
     * File.length returns 0 for a missing file, so such an item counts as free to upload.
     */
    private static long getFileLength(MediaItem mediaItem) {
        File mediaFile = new File(mediaItem.getLocalPath());
        return mediaFile.length();
    }

    /**
     * Compares the file size with the cached free space. For example, freeSpace 1000 and a
     * 1500-byte file gives NO_SPACE, and the interval grows to 60 minutes only if the previous
     * check passed. A later 500-byte file would pass and restore the 5-minute interval.
     */
    private boolean hasEnoughSpaceToUpload(final LazyStorageInfo lazyStorageInfo, Tag album, MediaItem item)
            throws NoStorageInfoAvailableException {
        long fileLength = getFileLength(item);
        StorageInformation storageInfo = lazyStorageInfo.get();
        boolean hasEnoughFreeSpace = false;

        if (storageInfo.freeSpace < fileLength) {
            GLogger.i(TAG, "Not enough storage space to upload media item - aborting upload");
            notifyState(album, NotificationState.NO_SPACE);
            //if last upload was fine increase polling interval
            if (!lastUploadOutOfSpace) {
                uploadQueuePollThread.setPollInterval(60L,
                        POLL_INTERVAL_UNIT, PollThread.PollType.BACKGROUND);
                lastUploadOutOfSpace = true;
            }
        } else {
            //if last upload was out of space and this one isn't,
            //reset polling so next upload is attempted sooner
            if (lastUploadOutOfSpace) {
                uploadQueuePollThread.setPollInterval(5L, POLL_INTERVAL_UNIT, PollThread.PollType.BACKGROUND);
                lastUploadOutOfSpace = false;
            }
            hasEnoughFreeSpace = true;
        }

        return hasEnoughFreeSpace;
    }

    /**
     * Thrown by LazyStorageInfo when storage information cannot be fetched. It ends the current
     * poll run.
     */
    private static final class NoStorageInfoAvailableException extends Exception {

    }

    /**
     * The first get fetches and caches the user's storage information. Later gets return the same
     * object, so callers that subtract from freeSpace change what later checks see.
     */
    private final class LazyStorageInfo {
        private StorageInformation info;

        public final StorageInformation get() throws NoStorageInfoAvailableException {
            // After a failed fetch, info stays null, so the next get in the same run tries again.
            if(info == null) {
                try {
                    info = restClient.getUserStorageInformation().get();
                } catch (TerminalException e) {
                    throw new NoStorageInfoAvailableException();
                } catch (TransientException e) {
                    throw new NoStorageInfoAvailableException();
                }
            }
            return info;
        }
    }

    /**
     * The caller holds the uploadTaskMap lock. The result counts items across all albums. For
     * example, albums with 3 and 0 items return 3, and only the first album gets a queue.
     */
    final int queueUploadPhotos() {
        int nQueued = 0;
        if (getAmazonAccount() == null || !initialized) {
            return nQueued;
        }
        Map<Tag, MediaItemCollection> itemCollectionMap = filter.getMediaItems(tagDao, mediaItemDao);
        for (Tag album : itemCollectionMap.keySet()) {
            List<MediaItem> mediaItems = itemCollectionMap.get(album).getMediaItems();
            final int changeCount = mediaItems.size();
            if (changeCount > 0) {
                if (!uploadTaskMap.containsKey(album)) {
                    uploadTaskMap.put(album,
                            new ConcurrentLinkedQueue<MediaItem>());
                }
                uploadTaskMap.get(album).addAll(mediaItems);
            }
            nQueued += changeCount;
        }

        return nQueued;
    }

    /**
     * Uploads every PENDING item to the default folder and reports progress with a null album. It
     * stops early on cancel, loss of network or lack of space.
     */
    final void uploadPendingItems(final LazyStorageInfo lazyStorageInfo)
            throws NoStorageInfoAvailableException {
        if (getAmazonAccount() == null || !initialized) {
            return;
        }
        // Cleared at the start so a cancel from an earlier pass does not block this one.
        manualCanceled = false;
        final List<MediaItem> mediaItems = mediaItemDao.getItemsBySyncState(SyncState.PENDING).getMediaItems();
        // The byte total is measured before the loop, so a file deleted or changed later does not
        // alter it.
        long totalBytes = 0;
        for (MediaItem mediaItem : mediaItems) {
            totalBytes += getFileLength(mediaItem);
        }
        long uploadedBytes = 0;
        int uploaded = 0;
        for (MediaItem mediaItem : mediaItems) {
            // A canceled run stops here and leaves its notification as the cancel showed it.
            if (manualCanceled) {
                return;
            }
            // Progress counts are offset by one. Before the first of 3 items, listeners get 1 of
            // 4; after all three upload, the final call gives 4 of 4.
            notifyBytes(null, uploadedBytes, totalBytes);
            notify(null, uploaded + 1, mediaItems.size() + 1);
            if (!networkManager.isNetworkConnected()) {
                notifyState(null, NotificationState.NO_NETWORK);
                return;
            }
            try {
                // With a null album, a NO_SPACE state goes to the listeners of the user's items.
                if (!hasEnoughSpaceToUpload(lazyStorageInfo, null, mediaItem)) {
                    return;
                }

                // Marked SYNCING and saved before the network call, so the stored state shows the
                // item is in transit.
                mediaItem.setSyncState(SyncState.SYNCING);
                mediaItemDao.saveCloudFields(mediaItem, true);
                final ObjectID objectID = restClient.getUploadOperation(mediaItem,
                        getString(defaultUploadFolderStringId)).get();
                // With no remote id, the item goes back to PENDING and the loop moves on to the
                // next item.
                if (objectID == null) {
                    setSyncStateHelper(SyncState.PENDING, mediaItem);
                    continue;
                }
                final long fileLength = getFileLength(mediaItem);
                // Subtracting from the cached free space lets later checks in this run see the
                // space used without fetching again.
                lazyStorageInfo.get().freeSpace -= fileLength;
                uploadedBytes += fileLength;

                // The stored item is read by its current id before setObjectId replaces that id
                // with the remote one.
                MediaItem originalItem = mediaItemDao.getItemById(mediaItem.getObjectId());
                ObjectID originalId = originalItem.getObjectId();
                mediaItem.setObjectId(objectID);
                File mediaFile = new File(mediaItem.getLocalPath());

                // Reuse the largest cached texture under the stored item's key
                TextureLibrary textureLib = TextureLibrary.getInstance();
                Texture texture = textureLib.getTextures(originalId).getLargestTextureAvailable();
                if (texture != null) {
                    textureLib.addToLibrary(new TextureHashKey(originalItem.getObjectId(),
                            texture.getWidth(), texture.getHeight()), texture);
                }
                // The item is saved as SYNCED with the remote id.
                mediaItem.setSyncState(SyncState.SYNCED);
                mediaItemDao.saveCloudFields(mediaItem, false);
                uploaded++;
                // Items without the CAMERA property lose their local fields and local file after
                // upload; camera items keep both.
                if (!mediaItem.hasProperty(CommonMediaProperty.CAMERA)) {
                    mediaItemDao.deleteLocalFields(mediaItem, true);
                    mediaFile.delete();
                }
            } catch (InvalidParameterException e) {
                GLogger.e(TAG, "Invalid Parameter Exception uploading edited photo", e);
                setSyncStateHelper(SyncState.PENDING, mediaItem);
            } catch (CloudStorageLimitException e) {
                GLogger.e(TAG, "CloudStorageLimitException while uploading", e);
                lastUploadOutOfSpace = true;
                uploadQueuePollThread.setPollInterval(60L, POLL_INTERVAL_UNIT, PollThread.PollType.BACKGROUND);
                setSyncStateHelper(SyncState.PENDING, mediaItem);
            } catch (TransientException e) {
                GLogger.e(TAG, "TransientException while uploading", e);
                setSyncStateHelper(SyncState.PENDING, mediaItem);
            } catch (TerminalException e) {
                GLogger.e(TAG, "TerminalException while uploading", e);
                setSyncStateHelper(SyncState.PENDING, mediaItem);
            }
        }
        // An empty list or a cancel sends no final progress and no failure state.
        if (mediaItems.isEmpty() || manualCanceled) {
            return;
        }
        notifyBytes(null, uploadedBytes, totalBytes);
        notify(null, uploaded + 1, mediaItems.size() + 1);
        // If any item was not uploaded, a single failure state is reported: NO_SPACE if the last
        // check found no space, otherwise UNKNOWN_PROBLEM.
        if (uploaded < mediaItems.size()) {
            notifyState(null, lastUploadOutOfSpace ? NotificationState.NO_SPACE : NotificationState.UNKNOWN_PROBLEM);
        }
    }

    /**
     * Writes to the DAO only when the state actually changes, so repeated resets cost nothing.
     */
    private void setSyncStateHelper(final SyncState syncState, final MediaItem item) {
        if (item.getSyncState() != syncState) {
            item.setSyncState(syncState);
            mediaItemDao.saveCloudFields(item, true);
        }
    }
    /**
     * Android's external cache directory; this can be null when shared storage is unavailable.
     */
    public static File getTempFileDirPath(final Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * Matches only files directly inside the cache directory. For example, "/c/cache/a.jpg" gives
     * "/c/cache" and matches, while "/c/cache/sub/a.jpg" does not.
     */
    public static boolean isInCacheDir(final Context context, String localPath) {
        String path = FilenameUtils.getFullPathNoEndSeparator(localPath);
        return path.equals(context.getExternalCacheDir().getAbsolutePath());
    }

    /**
     * Only LOCAL items with no uploaded object id are sent; every other item counts as success.
     * When the remote id already belongs to a stored item, the two are merged instead of re-keying
     * this one. Storage-limit and account-lock errors are rethrown, and other failures return
     * false.
     */
    private boolean upload(Tag album, final MediaItem item)
            throws CloudStorageLimitException, AccountLockedException {
        boolean uploadSuccessful = false;

        if (item.hasProperty(CommonMediaProperty.LOCAL) && item.getUploadedObjectId() == null) {
            try {
                final ObjectID remoteId = restClient.getUploadOperation(item,
                        getString(defaultUploadFolderStringId)).get();
                if (remoteId == null) {
                    uploadSuccessful = false;
                } else {
                    MediaItem duplicateItem = mediaItemDao.getItemById(remoteId);
                    if (duplicateItem != null) {
                        mediaItemDao.mergeDuplicateItems(item, duplicateItem);
                    } else {
                        item.setObjectId(remoteId);
                        item.setSyncState(SyncState.SYNCED);
                        mediaItemDao.saveCloudFields(item, true);
                    }
                    uploadSuccessful = true;
                }
            } catch (InvalidParameterException e) {
                GLogger.e(TAG, "InvalidParameterException while uploading", e);
            } catch (TransientException e) {
                GLogger.e(TAG, "TransientException while uploading", e);
            } catch (CloudStorageLimitException e) {
                throw e;
            } catch (AccountLockedException e) {
                throw e;
            } catch (TerminalException e) {
                GLogger.e(TAG, "TerminalException while uploading", e);
            }
        } else {
            uploadSuccessful = true;
        }
        return uploadSuccessful;

    }

    /**
     * Uploads one album's queue in up to three passes. It marks the album UPLOADING, then UPLOADED
     * or NOT_UPLOADED, and stops early on an account switch, lack of space, abort or a
     * network-policy change.
     */
    final void uploadPhotos(final LazyStorageInfo lazyStorageInfo,
                            String mAmazonAccount,
                            Tag album,
                            Queue<MediaItem> mediaItems)
            throws NoStorageInfoAvailableException {

        try {
            List<MediaItem> mediaItemsFailedToUpload = new ArrayList<MediaItem>();
            int processedCount = 0;
            // The initial progress report is 1 of n+1, matching the offset used in
            // uploadPendingItems.
            notify(album, 1, mediaItems.size() + 1);
            // Up to three passes; items that failed are requeued for the next pass
            for (int retryAttempts = 0; retryAttempts < 3; retryAttempts++) {
                // Items that failed in the previous pass are added back to the queue before the
                // pass starts.
                mediaItems.addAll(mediaItemsFailedToUpload);
                mediaItemsFailedToUpload.clear();
                while (!mediaItems.isEmpty()) {
                    final MediaItem mediaItem = mediaItems.remove();
                    long elapsedTime = SystemClock.elapsedRealtime();

                    // If the active account changed since the run began, the album is paused, not
                    // marked NOT_UPLOADED.
                    if (!mAmazonAccount.equals(getAmazonAccount())) {
                        GLogger.i(TAG, "Active account changed; cancelling upload tasks for now");
                        notifyState(album, NotificationState.PAUSED);
                        return;
                    }

                    // Lack of space returns without changing the album's tag; the space check has
                    // already sent NO_SPACE.
                    if (!hasEnoughSpaceToUpload(lazyStorageInfo, album, mediaItem)) {
                        return;
                    }

                    // PAUSED is reported when network access is still allowed, which means abort
                    // caused the stop; otherwise the network state is reported.
                    if (abort || !isNetworkAccessAllowed()) {
                        notifyState(album, isNetworkAccessAllowed() ? NotificationState.PAUSED : networkState());
                        saveTagPropertyHelper(TagProperty.NOT_UPLOADED, album);
                        return;
                    }

                    // saveTagPropertyHelper reloads the tag from TagDao, so album holds the stored
                    // properties from this point on.
                    if (!album.hasProperty(TagProperty.NOT_UPLOADED)) {
                        album = saveTagPropertyHelper(TagProperty.UPLOADING, album);
                    }

                    if (upload(album, mediaItem)) {
                        lazyStorageInfo.get().freeSpace -= getFileLength(mediaItem);
                        album = saveTagPropertyHelper(TagProperty.UPLOADING, album);
                    } else {
                        mediaItemsFailedToUpload.add(mediaItem);
                    }
                    processedCount++;

                    // The 200000 cap breaks only the inner loop. The failure check after it still
                    // decides whether another pass runs.
                    if (processedCount >= 200000) {
                        break;
                    }

                    // Each item takes at least 15 ms. An upload that took 4 ms sleeps 11 ms, and
                    // one that took 20 ms sleeps 0.
                    SystemClock.sleep(
                            Math.max(
                                    15L - (SystemClock.elapsedRealtime() - elapsedTime),
                                    0
                            )
                    );
                    // After 2 items with 3 still queued, the report is 3 of 6.
                    notify(album, processedCount + 1, mediaItems.size() + processedCount + 1);
                }
                // No further pass runs once a pass ends without failures.
                if (mediaItemsFailedToUpload.size() == 0) {
                    break;
                }
            }

            if (mediaItemsFailedToUpload.size() == 0) {
                saveTagPropertyHelper(TagProperty.UPLOADED, album);
            } else {
                saveTagPropertyHelper(TagProperty.NOT_UPLOADED, album);
                notifyState(album, NotificationState.UNKNOWN_PROBLEM);
            }
        } catch (NoSuchElementException e) {
            GLogger.e(TAG, "NoSuchElementException while uploading", e);
        saveTagPropertyHelper(TagProperty.NOT_UPLOADED, album);

        } catch (IndexOutOfBoundsException e) {
            GLogger.e(TAG, "IndexOutOfBoundsException while uploading", e);
            saveTagPropertyHelper(TagProperty.NOT_UPLOADED, album);

        } catch (CloudStorageLimitException e) {
            GLogger.e(TAG, "CloudStorageLimitException while uploading", e);
            lastUploadOutOfSpace = true;
            uploadQueuePollThread.setPollInterval(60L, POLL_INTERVAL_UNIT, PollThread.PollType.BACKGROUND);
            saveTagPropertyHelper(TagProperty.NOT_UPLOADED, album);
            notifyState(album, NotificationState.NO_SPACE);
        } catch (AccountLockedException e) {
            GLogger.e(TAG, "AccountLockedException while uploading", e);
            // Turning auto-upload off in the cached preferences also fires the preference listener
            // registered on them, which raises abort.
            if (sharedPreferences != null) {
                sharedPreferences.edit().putBoolean("auto_upload_photos_key", false)
                        .apply();
            }
            saveTagPropertyHelper(TagProperty.NOT_UPLOADED, album);
            notifyState(album, NotificationState.UNKNOWN_PROBLEM);
        }
    }

    /**
     * Reloads the tag by id and saves it only when the property is missing. Callers should keep
     * the returned tag, since the tag passed in may be stale.
     */
    private Tag saveTagPropertyHelper(final TagProperty tagProperty, Tag album) {
        album = tagDao.getTagById(album.getObjectId());
        if (!album.hasProperty(tagProperty)) {
            album.setProperty(tagProperty);
            tagDao.save(album, true);
        }
        return album;
    }
}
