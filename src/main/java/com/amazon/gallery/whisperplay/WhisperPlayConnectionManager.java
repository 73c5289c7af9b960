/*
 * Keeps one media-sharing session between this gallery and a single remote receiver found through
 * WhisperLink. Choosing a device in the picker enables the command connection, starts the
 * heartbeat and records connectedDevice; the manager counts as in WhisperPlay mode while
 * selectedDevices is non-empty. Media goes out through sendPhoto, which builds an AddPhoto with
 * its neighbours from orderedCollection and queues it on photoFlinger; next, previous, slideshow
 * and view changes all lead back to it. A TabletWhisperPlayUIHandler lives from init until
 * onPause, and connection status is broadcast on the global messaging bus. initWithActivity must
 * run first, because it creates the Handler and either starts init at once or schedules a delayed
 * bind.
 */
package com.amazon.gallery.whisperplay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.WhisperplayConnectionEvent;
import com.amazon.gallery.foundation.utils.thread.NamedThreadPoolFactory;
import com.amazon.gallery.framework.data.account.AccountChangeListener;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewDescriptorQuery;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.whisperplay.fling.FlingRequest;
import com.amazon.gallery.whisperplay.fling.PhotoFlinger;
import com.amazon.gallery.whisperplay.heartbeat.HeartbeatThread;
import com.amazon.gallery.whisperplay.metrics.WhisperPlayMetrics;
import com.amazon.gallery.whisperplay.ui.TabletWhisperPlayUIHandler;
import com.amazon.photos.services.AddPhoto;
import com.amazon.photos.services.Collection;
import com.amazon.photos.services.ILocalFilePath;
import com.amazon.photos.services.MediaType;
import com.amazon.photos.services.OrderedCollection;
import com.amazon.photos.services.Photo;
import com.amazon.photos.services.PhotoUrl;
import com.amazon.photos.services.ThriftUtils;
import com.amazon.photos.services.VideoState;
import com.amazon.photos.services.WhisperPlayUIHandler;
import com.amazon.photos.services.connection.client.ClientConnectionManager;
import com.amazon.photos.services.connection.client.NetworkInterface;
import com.amazon.whisperlink.devicepicker.android.DeviceListButton;
import com.amazon.whisperlink.devicepicker.android.DeviceListFilter;
import com.amazon.whisperlink.devicepicker.android.DeviceListListener;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Class manages the connections to WhisperPlay devices for Gallery
 * This class calls into WhisperPlayUIHandler to handle modifying the UI state
 * to reflect connection/connected state
 */
public abstract class WhisperPlayConnectionManager extends NoOpViewStateListener implements AccountChangeListener {

    /**
     * Used as the log tag and as the name of the view-change thread pool.
     */
    private static final String TAG = WhisperPlayConnectionManager.class.getName();

    // This list of fields are used to control / keep track of the state of the connection
    private final String connectedUUID = null;
    /**
     * Saved from the UI handler in onPause and replayed into the next handler in init when the
     * session is still connected.
     */
    private VideoState videoState = null;
    /**
     * Replaced with a fresh random UUID each time a device is selected.
     */
    private UUID sessionId = null;
    /**
     * The receiver of the current session; cleared by disconnectSession. Worker threads copy it
     * into a local before use because another thread may null it.
     */
    private Device connectedDevice = null;
    /**
     * Cached by getLocalDevice on first use.
     */
    private Device thisDevice;
    /**
     * Its size decides isWhisperPlayModeEnabled. The shown code always clears it before adding, so
     * it holds at most one device.
     */
    private List<Device> selectedDevices = new ArrayList<Device>();
    /**
     * Created in init and torn down in onPause. It stays null when setupDevicePicker failed, so
     * every use checks for null.
     */
    DeviceListButton devicePicker = null;
    // Used to determine if a new photo should appear as playing or paused
    private AddPhoto activePhoto = null;
    // Used to determine the next / previous photo in a collection, and if we can navigate
    private Collection activeCollection;
    /**
     * Gives the next and previous index around a position and honours shuffle. It is shared with
     * the UI handler as the slideshow ordering, and its size is reset whenever the active
     * collection changes.
     */
    private OrderedCollection orderedCollection = new OrderedCollection();
    /**
     * Index of the item last sent; next and previous step from here.
     */
    private int collection_index = 0;
    private int collection_size = 0;
    // Controls if new devices can be WhisperPlayed with
    private boolean devicesAvailable = false;
    // True while an activity has been initialized and is in the foreground
    private boolean isInForeground = false;
    /**
     * Holds the uptime in milliseconds of the last accepted seek update.
     */
    private long videoStateUpdateTimer = 0;
    /**
     * Reports whether a jpg for a collection and photo id already sits in the app cache directory.
     */
    private ILocalFilePath localFilePathHandler;
    /**
     * Exists only between init and onPause, so every use is null-checked while holding this
     * object's monitor.
     */
    private TabletWhisperPlayUIHandler whisperPlayUIHandler;

    /**
     * Suppresses video seek position updates while a video command is being sent
     */
    private volatile boolean disabledVideoUpdates = false;

    /**
     * Used for network connectivity checks and to locate the cache directory.
     */
    private final Context context;
    protected final RestClient restClient;
    protected final NetworkStore networkStore;
    protected final DiskStore diskStore;
    protected final MediaItemDao mediaItemDao;
    protected final TagDao tagDao;

    /**
     * Built by initWithActivity and posted by the platform listener's onConnected, so init runs
     * only after the platform has connected.
     */
    private Runnable wpConnectedRunnable;
    /**
     * Created on the thread that calls initWithActivity. Until then it is null, and
     * disconnectSession skips notifying the UI.
     */
    private Handler handler;
    /**
     * Resolves a collection and index to a MediaItem. Its cached media item collection is cleared
     * on account changes and when the collection is reindexed.
     */
    protected PhotosLocalFilePathHandler photosLocalFilePathHandler;

    /**
     * Executor used to access things which may or may not make webservice calls
     */
    protected final Executor viewStateChangeThreadExecutor = NamedThreadPoolFactory
            .newThreadPool(WhisperPlayConnectionManager.TAG, 30, TimeUnit.SECONDS,
                    fixedSinglePendingTaskQueue);
    /**
     * Static, so every instance shares it. Its capacity of one lets at most one view-change task
     * wait behind the running task.
     */
    protected static final BlockingQueue<Runnable> fixedSinglePendingTaskQueue =
            new ArrayBlockingQueue<Runnable>(1);

    /**
     * Wraps the injected Profiler and records WhisperPlay metric events.
     */
    private final WhisperPlayMetrics whisperPlayProfiler;

    /**
     * Used to look up the current view descriptor and media, and to navigate
     */
    private ViewManager viewManager = null;
    /**
     * Sends play, pause, seek, slideshow, repeat and poll commands to the receiver. Selecting a
     * device enables it and disconnectSession disables it.
     */
    private final ClientConnectionManager clientConnectionManager;
    /**
     * Takes queued FlingRequests, and its responder callbacks route UI feedback and fatal errors
     * back into this manager.
     */
    private final PhotoFlinger photoFlinger;

    /**
     * Runs on its own ClientConnectionManager. When the remote heartbeat times out it ends the
     * session and shows the disconnect message.
     */
    private HeartbeatThread heartbeatThread;

    /**
     * Cleared on every disconnect.
     */
    Set<Integer> photosAdded = new HashSet<Integer>();

    // The user action is saved, so that if they navigate within the grid, UI controls are reset
    // properly
    private boolean isShuffleActive = false;
    /**
     * Kept so init can re-apply the repeat toggle to a newly created UI handler.
     */
    private boolean isRepeatActive = false;
    /**
     * Kept so init can re-apply the slideshow toggle to a newly created UI handler.
     */
    private boolean isSlideshowActive = false;
    // If the user flings a full screen item manually, implying they want it to display on
    // a receiving device
    private boolean isLastMediaItemFlungManually = false;

    // Binding to whisperplay is delayed; onPause cancels a bind that has not happened yet
    private CancellableRunnable lazyInit;

    public WhisperPlayConnectionManager(
            Context context,
            RestClient restClient,
            NetworkStore networkStore,
            DiskStore diskStore,
            MediaItemDao mediaItemDao,
            TagDao tagDao,
            ViewDescriptorQuery viewDescriptorQuery,
            Profiler wpProfiler) {
        this.context = context;
        this.whisperPlayProfiler = new WhisperPlayMetrics(wpProfiler);
        final NetworkConnectivity networkConnectivity = new NetworkConnectivity(this.context);
        // Two separate ClientConnectionManagers are built for the same service id, one for
        // commands and one for heartbeats. Both report connectivity from the same
        // NetworkConnectivity instance.
        this.clientConnectionManager = new ClientConnectionManager("amzn.photos.receiver",
                new NetworkInterface() {
            @Override
            public boolean isConnected() {
                return networkConnectivity.isNetworkConnected();
            }
        });
        ClientConnectionManager heartbeatConnectionManager = new ClientConnectionManager(
                "amzn.photos.receiver", new NetworkInterface() {
            @Override
            public boolean isConnected() {
                return networkConnectivity.isNetworkConnected();
            }
        });
        // A missed heartbeat calls disconnectSession(true), which clears state and tells the UI to
        // show the disconnect message.
        this.heartbeatThread = new HeartbeatThread(new HeartbeatThread.HeartbeatNotifier() {
            @Override
            public void onRemoteHeartbeatTimeout() {
                GLogger.e(TAG, "Remote device hasn't sent a heartbeat in required SLA," +
                        " auto-disconnecting");
                disconnectSession(true);
            }
        }, heartbeatConnectionManager);
        this.restClient = restClient;
        this.networkStore = networkStore;
        this.diskStore = diskStore;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        // Built once here and shared with each TabletWhisperPlayUIHandler that init creates.
        photosLocalFilePathHandler = new PhotosLocalFilePathHandler(diskStore,
                networkStore, mediaItemDao, tagDao, viewDescriptorQuery);
        // The cache directory is read once, so the file checks below always use this path.
        final String downloadLocation = this.context.getCacheDir().getAbsolutePath();
        this.localFilePathHandler = new ILocalFilePath() {
            @Override
            public boolean fileAlreadyDownloaded(String type, Collection collection, String photoId) {
                // The path is <cache>/<type>/<collection identifier>/<photoId>.jpg. For type
                // "photo" and id "abc" that gives <cache>/photo/<identifier>/abc.jpg, and the
                // result is simply whether that file exists.
                return new File(
                        String.format(downloadLocation + File.separator + "%s/%s/%s.jpg",
                                type, ThriftUtils.getIdentifierFromCollection(collection), photoId))
                                .exists();
            }
        };
        this.photoFlinger = new PhotoFlinger(this.restClient,
                new PhotoFlinger.FlingUIResponder() {
                    @Override
                    public void postMessage(String message) {
                        WhisperPlayConnectionManager.this.postMessage(message);
                    }

                    @Override
                    public void hideLoadingIndicator() {
                        // Locks because onPause can null the UI handler from another thread.
                        synchronized (WhisperPlayConnectionManager.this) {
                            if (whisperPlayUIHandler != null) {
                                whisperPlayUIHandler.hideLoadingIndicator();
                            }
                        }
                    }

                    @Override
                    public void refreshDisplay() {
                        postRefreshUi();
                    }

                    @Override
                    public void onFatalError() {
                        // A fatal fling error ends the session and shows the disconnect message.
                        disconnectSession(true);
                    }
                });
    }

    /**
     * Compares two collections by whichever identifying field is set on the first one
     */
    private static boolean safeEquals(Collection first, Collection second) {
        // The first identifying field set on first chooses the comparison. For collectionId,
        // mediaProperty and mediaType the two values are compared; for all and customDataSet it
        // only checks that second has the same flag set. A first with none of these set never
        // matches.
        if (first.isSetAll()) {
            return second.isSetAll();
        } else if (first.isSetCollectionId()) {
            return first.collectionId.equals(second.collectionId);
        } else if (first.isSetMediaProperty()) {
            return first.mediaProperty.equals(second.mediaProperty);
        } else if (first.isSetMediaType()) {
            return first.mediaType.equals(second.mediaType);
        } else if (first.isSetCustomDataSet()) {
            return second.isSetCustomDataSet();
        }
        return false;
    }

    @Override
    public final synchronized void onAccountRegistered() {
        // Drops the session without a message and clears the cached media item collection, since
        // items were resolved under the previous account.
        disconnectSession(false);

        if (photosLocalFilePathHandler != null) {
            photosLocalFilePathHandler.clearMediaItemCollection();
        }
    }

    @Override
    public final synchronized void onAccountDeregistered() {
        // Same steps as on registration: a silent disconnect, then clearing the cached media item
        // collection.
        disconnectSession(false);

        if (photosLocalFilePathHandler != null) {
            photosLocalFilePathHandler.clearMediaItemCollection();
        }
    }

    public final synchronized void setVideoPaused() {
        // Only changes the play/pause control shown; nothing is sent to the receiver.
        if (whisperPlayUIHandler != null) {
            whisperPlayUIHandler.updateVideoState(false);
        }
    }

    public final synchronized void setVideoPlaying() {
        if (whisperPlayUIHandler != null) {
            whisperPlayUIHandler.updateVideoState(true);
        }
    }

    /**
     * @return Gets the local device of the tablet running Gallery
     */
    private Device getLocalDevice() {
        // Asked from the platform once, then reused; the picker filter and every outgoing AddPhoto
        // depend on it.
        if (thisDevice == null) {
            thisDevice = WhisperLinkUtil.getLocalDevice(true);
        }
        return thisDevice;
    }

    /**
     * Updates UI to reflect WhisperPlay Modes
     *
     * Thread Safe
     */
    public final synchronized void setWhisperPlayMode() {
        // Only broadcasts the current availability and mode; the UI reacts to the event.
        postConnectionStatus();
    }

    /**
     * Helper function to disconnect current session
     *
     * Thread Safe
     */
    public final synchronized void disconnectSession() {
        // Public entry point that disconnects without showing a message.
        disconnectSession(false);
    }

    /**
     * Helper function to disconnect current session
     *
     * Thread Safe
     * @param showDisconnectMsg If true it prompts a disconnected message for user
     */
    private synchronized void disconnectSession(final boolean showDisconnectMsg) {
        // This first broadcast still reports mode enabled because selectedDevices is not cleared
        // yet. The broadcast at the end reports it disabled.
        setWhisperPlayMode();
        heartbeatThread.disconnect();
        photosAdded.clear();
        activePhoto = null;
        connectedDevice = null;
        // Emptying this list is what turns isWhisperPlayModeEnabled to false.
        selectedDevices.clear();
        if (devicePicker != null) {
            // Resets the picker so it no longer shows the old device as selected.
            devicePicker.setInitialDevices(new ArrayList<Device>());
        }
        clientConnectionManager.disableConnections();
        if (handler != null) {
            // The UI teardown runs on the handler's thread. It re-locks and re-checks the UI
            // handler because onPause may have cleared it before the post runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (WhisperPlayConnectionManager.this) {
                        if (whisperPlayUIHandler != null) {
                            whisperPlayUIHandler.disconnectSession(showDisconnectMsg);
                        }
                    }
                }
            });
        }
        postConnectionStatus();
    }

    /**
     * @return true if Gallery is in WhisperPlay mode
     */
    public final synchronized boolean isWhisperPlayModeEnabled() {
        // Mode is defined solely by having a selected device, not by connectedDevice.
        return (selectedDevices.size() > 0);
    }

    @Override
    public final void onViewStateChange(ViewDescriptor viewDescriptor, boolean isSelected) {
        // Reacts only to a newly selected view while a session is active. The real work runs on
        // the pool because resolving the view may call a web service.
        if (!isSelected || !isWhisperPlayModeEnabled()) {
            return;
        }

        // Alias used to lock and read fields from inside the anonymous Runnable.
        final WhisperPlayConnectionManager self = this;

        viewStateChangeThreadExecutor.execute(new Runnable() {
            public void run() {
                // We need to do this all in a thread, because this could potentially call out to
                // webservice (ie. if the user is logged out, and the view needs to update with the
                // signed in user)

                // These get reset as needed
                int size = -1;
                // A value of -1 for size or index means "no change"; they are set only when the
                // collection was resized.
                int index = -1;
                boolean changeOrder = false;
                // Snapshot taken without the lock; it is checked again under the lock before any
                // field is written.
                AddPhoto photo = self.activePhoto;
                if (!isWhisperPlayModeEnabled() || photo == null) {
                    return;
                }

                ViewManager manager = viewManager;
                if (manager == null) {
                    return;
                }

                ViewDescriptor newViewDescriptor = manager.getViewDescriptor();
                if (newViewDescriptor == null) {
                    return;
                }

                SortedCollection newSortedCollection = WhisperPlayController
                        .getCollection(newViewDescriptor);
                Collection oldCollection = photo.photo.collection;
                // Only a view showing the same collection as the active photo is reconciled. A
                // changed size triggers a search for the photo's new index; for example, size 100
                // becoming 101 with the photo at index 40 starts the search near 40.
                if (oldCollection != null && safeEquals(newSortedCollection, oldCollection)) {
                    if (newSortedCollection.collectionSize != oldCollection.collectionSize) {
                        index = findNewCollectionIndex(photo.photo.id, photo.photo.collectionIndex,
                                newSortedCollection);
                        size = newSortedCollection.collectionSize;
                    }
                    if (oldCollection instanceof SortedCollection && (newSortedCollection.getSortType()
                            != ((SortedCollection) oldCollection).getSortType())) {
                        // A different sort order invalidates positions, so the item at index 0 of
                        // the new order is sent instead.
                        index = 0;
                        changeOrder = true;
                    }
                }

                synchronized (self) {
                    // If another photo became active while this worker ran unlocked, its results
                    // are stale and are dropped.
                    if (self.activePhoto == null || !self.activePhoto.photo.id
                            .equals(photo.photo.id)) {
                        // We have already moved on - don't continue
                        return;
                    }
                    if (size != -1) {
                        self.orderedCollection.setCollectionSize(newSortedCollection.collectionSize);
                    }

                    // Skipped when the search returned -1, so the stored index and collection stay
                    // as they were.
                    if (index != -1) {
                        self.collection_index = index;
                        self.collection_size = newSortedCollection.getCollectionSize();
                        activeCollection = newSortedCollection;
                        // Update the index so if we flip off, we have the correct index saved
                        activePhoto.photo.collection = newSortedCollection;
                        activePhoto.photo.collectionIndex = index;
                        // Need to clear out media item collection
                        photosLocalFilePathHandler.clearMediaItemCollection();
                    }
                    if (changeOrder) {
                        // Resends index 0 under the new sort. Otherwise the UI just gets the
                        // current photo again with its updated collection data.
                        sendPhoto(index, false);
                    } else if (whisperPlayUIHandler != null) {
                        whisperPlayUIHandler.setActivePhoto(photo);
                    }
                }
            }
        });
    }

    /**
     * Scans forward from 50 positions before currentIndex, clamped to the collection, for at most
     * 5 × 50 = 250 items or until the end. For example, currentIndex 120 with size 1000 checks 70
     * through 319, and currentIndex 10 starts at 0. Returns the matching index or -1.
     */
    private int findNewCollectionIndex(String id, int currentIndex, Collection collection) {
        ObjectID objectID = ObjectID.parseString(id);
        int collectionSize = collection.collectionSize;
        int startIndex = Math.max(0, currentIndex - 50);
        startIndex = Math.min(collectionSize - 1, startIndex);
        int numWindows = 5;
        int windowSize = 50;
        int windowsChecked = 0;
        int i = startIndex;
        MediaItem test;
        boolean match = false;

        // windowsChecked counts single items, so the limit is 250 items, not 5 windows.
        while (windowsChecked < numWindows * windowSize && i < collectionSize) {
            try {
                test = photosLocalFilePathHandler.getMediaItem(collection, i);
                match = test != null && test.getObjectId().equals(objectID);
            } catch (IndexOutOfBoundsException exception) {
                GLogger.ex(TAG, "Index out of bounds exception while trying to search for " +
                        "mediaitem in wp connection manager", exception);
                break;
            }
            if (match) {
                // We have found the alignment of the object
                return i;
            }
            windowsChecked++;
            i++;
        }

        // Alignment of the object could not be found
        return -1;
    }

    /**
     * Notifies the UI handler that rotation has begun
     */
    public final synchronized void onBeginRotation() {
        // Forwards the rotation start to the UI handler when one exists.
        if (whisperPlayUIHandler != null) {
            whisperPlayUIHandler.onBeginRotation();
        }
    }

    /**
     * Includes necessary hooks to update UI when rotation has started / stopped
     *
     * Thread Safe
     */
    @Override
    public final synchronized void onRotation() {
        // The handler's rotate hook runs only in WhisperPlay mode. The refresh always runs, and it
        // does nothing itself when no device is connected.
        if (isWhisperPlayModeEnabled() && whisperPlayUIHandler != null) {
            whisperPlayUIHandler.onRotate();
        }
        postRefreshUi();
    }

    /**
     * Fires only for a full-screen item, meaning a focused index other than -1 and a non-null
     * mediaItem, and only once activeCollection is set. It leaves the full-screen view, then sends
     * the focused item with isLastItem true as a manual, non-slideshow fling.
     */
    public final void flingSingle() {
        if (activeCollection != null && viewManager != null) {
            ViewDescriptor viewDescriptor = viewManager.getViewDescriptor();
            SortedCollection sortedCollection = WhisperPlayController.getCollection(viewDescriptor);
            if (viewDescriptor != null && sortedCollection != null
                    && viewDescriptor.focusedMediaItemIndex != -1 && viewDescriptor.mediaItem != null) {
                MediaItem focusedItem = photosLocalFilePathHandler.getMediaItem(sortedCollection,
                        viewDescriptor.focusedMediaItemIndex);

                if (focusedItem != null) {
                    viewManager.navigateUp();
                    sendPhoto(focusedItem, viewDescriptor.focusedMediaItemIndex, sortedCollection, true,
                            false);
                }
            }
        }
    }

    /**
     * Necessary hooks when the app is backgrounded
     *
     * Thread Safe
     */
    public final synchronized void onPause() {
        if (lazyInit != null) {
            // Stops a bind that is still waiting on its delay, so it cannot fire after the
            // activity has left the foreground.
            lazyInit.cancel();
        }
        isInForeground = false;
        if (this.whisperPlayUIHandler != null) {
            // Saved before the handler is destroyed so init can restore the video controls. The
            // session itself is not disconnected here.
            this.videoState = this.whisperPlayUIHandler.getVideoState();
            this.whisperPlayUIHandler.onDestroy();
            this.whisperPlayUIHandler = null;
        }
        // Availability is reset to false, and the picker will report it again after the next init.
        setWhisperPlayAvailability(false);
        if (devicePicker != null) {
            devicePicker.tearDown();
            devicePicker = null;
        }
    }

    /**
     * A method that will try to toggle WhisperPlay mode.
     *
     * If WhisperPlay mode is not enabled, the device picker dialog is shown.
     * If WhisperPlay mode is enabled, then this method will disconnect all connected devices.
     *
     * Thread Safe
     */
    public final synchronized void whisperButtonClick() {
        // Before init or after onPause there is no UI handler or picker to act on.
        if (!isInForeground) {
            return;
        }
        // If whisperPlay mode is enabled, first disconnect
        // Otherwise, show the connect popup
        if (isWhisperPlayModeEnabled()) {
            disconnectSession();
        } else {
            if (devicePicker != null) {
                // Opens the picker dialog by simulating a click on the button itself.
                devicePicker.onClick(devicePicker);
                whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPDeviceConnectionMessageDisplayed);
            }
        }
    }

    /**
     * Creates and sets up a DeviceListButton.
     *
     * Thread Safe
     * @param anchor the activity hosting the picker
     * @return a DeviceListButton instance, or null if it could not be set up
     */
    private synchronized DeviceListButton setupDevicePicker(Activity anchor) {
        // Builds a picker limited to the receiver service id, with a filter that hides the local
        // device by UUID. When the local device is unknown, every device is hidden. Any exception
        // during setup yields null instead of propagating.
        DeviceListButton devicePicker = null;
        try {
            devicePicker = new DeviceListButton(anchor);
            devicePicker.setServiceIds(Arrays.asList("amzn.photos.receiver"));
            devicePicker.setCustomFilter(new DeviceListFilter() {
                @Override
                public boolean isApplicable(Device dev) {
                    final Device localDevice = getLocalDevice();
                    return localDevice != null && !(dev.getUuid().equals(localDevice.getUuid()));
                }
            });
        } catch (Exception e) {
            GLogger.e(TAG, "Failed to setup device picker - stopping whisper play so we " +
                    "don't crash!", e);
            e.printStackTrace();
            devicePicker = null;
        }

        return devicePicker;
    }

    /**
     * Updates the seek position shown in the video controls
     *
     * Thread Safe
     * @param time the seek position
     */
    public final synchronized void updateVideoState(final int time) {
        // Receiver-driven seek updates are dropped while a video command is in flight or no
        // activity is in the foreground.
        if (disabledVideoUpdates || !isInForeground) {
            // Timer not ready to record a change, or there is no activity
            return;
        }
        long thisTime = SystemClock.uptimeMillis();
        if (videoStateUpdateTimer == 0) {
            videoStateUpdateTimer = thisTime;
        }

        // Records the uptime of this accepted update.
        videoStateUpdateTimer = SystemClock.uptimeMillis();

        if (whisperPlayUIHandler != null) {
            whisperPlayUIHandler.updateSeekPosition(time);
        }
    }

    /**
     * Binds to the WhisperLink platform
     */
    public final void bind(Context context) {
        // Binding is asynchronous; the listener's onConnected later posts wpConnectedRunnable on
        // the handler.
        WhisperLinkPlatform.bind(context, whisperLinkPlatformListener);
    }


    /**
     * Sends a play video command
     */
    public final void startVideo() {
        // Each command runs on a new thread so the network call stays off the caller's thread. A
        // failed command ends the session with the disconnect message.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Suppresses incoming seek updates while the play command is being sent.
                disabledVideoUpdates = true;
                // Both fields are snapshotted because disconnectSession may null them
                // concurrently.
                AddPhoto deliveredPhoto = activePhoto;
                Device connectedDevice = WhisperPlayConnectionManager.this.connectedDevice;

                if (deliveredPhoto != null && connectedDevice != null) {
                    // Play is meaningful only for videos, so a photo sends nothing.
                    if (deliveredPhoto.photo.getMediaType() == com.amazon.photos.services.MediaType.VIDEO) {
                        try {
                            clientConnectionManager.playVideo(connectedDevice.getUuid());
                        } catch (ClientConnectionManager.CommandExecutionException e) {
                            GLogger.ex(TAG, "Failed to send play Video", e);
                            disconnectSession(true);
                        }
                    }
                    disabledVideoUpdates = false;
                }
            }
        });
        t.start();
    }

    /**
     * Sends a pause video command
     */
    public final void pauseVideo() {
        // Mirrors startVideo, but sends pause instead of play.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                disabledVideoUpdates = true;
                AddPhoto deliveredPhoto = activePhoto;
                Device connectedDevice = WhisperPlayConnectionManager.this.connectedDevice;

                if (deliveredPhoto != null && connectedDevice != null) {
                    if (deliveredPhoto.photo.getMediaType() == com.amazon.photos.services.MediaType.VIDEO) {
                        try {
                            clientConnectionManager.pauseVideo(connectedDevice.getUuid());
                        } catch (ClientConnectionManager.CommandExecutionException e) {
                            GLogger.ex(TAG, "Failed to send pause Video", e);
                            disconnectSession(true);
                        }
                    }
                    disabledVideoUpdates = false;
                }
            }
        });
        t.start();
    }

    /**
     * Requires whisperPlayUIHandler to be non-null. init calls it under the monitor right after
     * creating the handler.
     */
    private synchronized void setupOnClickListeners() {
        whisperPlayUIHandler.setOnClickVideoPlayPauseListener(
                new WhisperPlayUIHandler.PlayPauseVideoListener() {
            @Override
            public void play() {
                startVideo();

                // The metric is recorded only when the last item was flung by hand rather than by
                // the slideshow.
                if (isLastMediaItemFlungManually) {
                    whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPVideoPlayAfterManualFling);
                }
            }

            @Override
            public void pause() {
                pauseVideo();

                if (isLastMediaItemFlungManually) {
                    whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPVideoPauseAfterManualFling);
                }
            }
        });

        whisperPlayUIHandler.setOnSeekVideoStoppedListener(
                new WhisperPlayUIHandler.SeekStoppedListener() {
            @Override
            public void onSeekStopped(final int progress) {
                // The flag is set on the calling thread before the worker runs, so updates
                // arriving before the seek is sent are already ignored. A failed seek is only
                // logged, unlike play and pause, and the flag is cleared on both paths.
                disabledVideoUpdates = true;
                ThreadUtils.runInWorker(new Runnable() {
                    public void run() {
                        AddPhoto mediaItemDelivered = activePhoto;
                        Device connectedDevice = WhisperPlayConnectionManager.this.connectedDevice;
                        if (mediaItemDelivered != null && connectedDevice != null) {
                            if (mediaItemDelivered.photo.getMediaType() == com.amazon.photos.services.MediaType.VIDEO) {
                                try {
                                    clientConnectionManager.seek(
                                            connectedDevice.getUuid(), progress);
                                } catch (ClientConnectionManager.CommandExecutionException e) {
                                    GLogger.ex(TAG, "Failed to send video seek position update", e);
                                }
                            }
                            disabledVideoUpdates = false;
                        } else {
                            disabledVideoUpdates = false;
                        }
                    }
                });

                if (isLastMediaItemFlungManually) {
                    whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPVideoSeekAfterManualFling);
                }
            }
        });
        
        whisperPlayUIHandler.setMoveToNextClickListener(new WhisperPlayUIHandler.ClientCommandInterface() {
            @Override
            public void onClick() {
                // The false argument marks this as a user navigation rather than a focus change.
                next(false);
            }
        });

        whisperPlayUIHandler.setMoveToPreviousClickListener (new WhisperPlayUIHandler.ClientCommandInterface() {
            @Override
            public void onClick() {
                previous(false);
            }});

        whisperPlayUIHandler.setOnSlideshowClickedListener(new WhisperPlayUIHandler.ToggleListener() {
            @Override
            public void toggled(final boolean on) {
                // The toggle is recorded even with no device, so init can restore it later.
                isSlideshowActive = on;
                final Device connectedDevice = WhisperPlayConnectionManager.this.connectedDevice;
                if (connectedDevice != null) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (on) {
                                    ViewManager deliveredViewManager = viewManager;

                                    // When a slideshow starts with nothing sent yet, the first
                                    // item without the LOCAL property is sent before starting. For
                                    // items [local, local, cloud], startPosition ends at 2.
                                    if (activePhoto == null && deliveredViewManager != null) {
                                        MediaItemCollection items = deliveredViewManager.getMediaItemCollection();

                                        if (items != null) {
                                            int startPosition = 0;

                                            // Find the first photo that is in the cloud
                                            MediaItem cloudCopy = null;
                                            for (MediaItem mediaItem : items.getMediaItems()) {
                                                if (!mediaItem.hasProperty(CommonMediaProperty.LOCAL)) {
                                                    cloudCopy = mediaItem;
                                                    break;
                                                }
                                                startPosition++;

                                            }
                                            if (cloudCopy != null) {
                                                Collection collection = WhisperPlayController.getCollection(deliveredViewManager.getViewDescriptor());
                                                // Sent as a slideshow fling, so it counts in the
                                                // slideshow metrics and clears the manual-fling
                                                // flag.
                                                sendPhoto(cloudCopy, startPosition, collection, false, true);
                                            }
                                        }
                                    }
                                    // Runs after any initial send on the same worker thread, so
                                    // the receiver already has a starting item.
                                    clientConnectionManager.startSlideshow(connectedDevice.getUuid());
                                } else {
                                    clientConnectionManager.stopSlideshow(connectedDevice.getUuid());
                                }
                            } catch (ClientConnectionManager.CommandExecutionException e) {
                                GLogger.ex(TAG, "Failed to setSlideShow to " + on, e);
                                disconnectSession(true);
                            }
                        }
                    }
                    );
                    t.start();
                }
            }
        });

        whisperPlayUIHandler.setOnRepeatClickedListener(new WhisperPlayUIHandler.ToggleListener() {
            @Override
            public void toggled(final boolean on) {
                final Device connectedDevice = WhisperPlayConnectionManager.this.connectedDevice;
                if (connectedDevice != null) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stored on the worker thread before the command is sent, and kept
                            // even if the command then fails.
                            isRepeatActive = on;
                            try {
                                clientConnectionManager.setRepeatActive(
                                        connectedDevice.getUuid(), on);
                            } catch (ClientConnectionManager.CommandExecutionException e) {
                                GLogger.ex(TAG, "Failed to setRepeat to " + on, e);
                                disconnectSession(true);
                            }
                        }
                    }
                    );
                    t.start();
                }
            }
        });

        whisperPlayUIHandler.setOnShuffleClickedListener(new WhisperPlayUIHandler.ToggleListener() {
            @Override
            public void toggled(final boolean on) {
                // Shuffle only changes local ordering and sends nothing to the receiver. The
                // ordering changes only when a collection is active, while the flag is always kept
                // for init.
                synchronized (WhisperPlayConnectionManager.this) {
                    isShuffleActive = on;
                    if (activeCollection != null) {
                        orderedCollection.setShuffleEnabled(on);
                    }
                }
            }
        });
    }

    /**
     * Stop slideshow but keep current photo active
     *
     * Thread Safe
     */
    public final synchronized void stopSlideshow() {
        if (whisperPlayUIHandler != null) {
            // Updates only the slideshow control; the receiver is not told here.
            whisperPlayUIHandler.setSlideshow(false, false);
        }
    }

    public final boolean isDeviceAvailable() {
        // Read without the monitor; the value is written under it by setWhisperPlayAvailability.
        return devicesAvailable;
    }

    private void postConnectionStatus() {
        // The event carries both whether devices are available and whether a session is active.
        GlobalMessagingBus.post(new WhisperplayConnectionEvent(devicesAvailable, isWhisperPlayModeEnabled()));
    }

    /**
     * Posts an event to the message queue containing WS and WP connection status
     *
     * @param available whether devices are available
     */
    public final synchronized void setWhisperPlayAvailability(boolean available) {
        // Set from the picker's availability callback, from preLazyLoad, and to false in onPause.
        devicesAvailable = available;
        postConnectionStatus();
    }

    /**
     * Sets up callbacks for the given activity
     */
    public final void initWithActivity(final Activity activity,
                                       final boolean isFullScreenActivity,
                                       final ViewManager viewManager) {
        // Runs first so the Handler, bound to the calling thread's Looper, and the viewManager
        // exist before either path below.
        preLazyLoad(viewManager);

        // A session that survived onPause is still connected, so the UI is rebuilt immediately
        // without a new bind.
        if (isWhisperPlayModeEnabled() && connectedDevice != null) {
            // Service was bounded and is available
            init(activity, isFullScreenActivity, viewManager);
        } else {
            // we want this to activity specific delayed initialization

            // Bind to whisper play
            lazyInit = new CancellableRunnable(new Runnable() {
                @Override
                public void run() {
                    bind(activity.getApplicationContext());
                }
            });

            // We need to init after bind has been called, connect might be received in a
            // different thread
            final WeakReference<Activity> reference = new WeakReference<Activity>(activity);
            wpConnectedRunnable = new Runnable() {
                @Override
                public void run() {
                    Activity context = reference.get();
                    if (context != null) {
                        init(context, isFullScreenActivity, viewManager);
                    }
                }
            };

            // Assume device not connected
            new Handler().postDelayed(lazyInit, 3000);
        }
    }

    private synchronized  void preLazyLoad(ViewManager viewManager) {
        this.handler = new Handler();
        this.viewManager = viewManager;
        // Availability starts out equal to the current mode, until the picker reports otherwise.
        setWhisperPlayAvailability (isWhisperPlayModeEnabled());
        setWhisperPlayMode();
    }

    /**
     * Builds the per-activity UI handler and then the device picker. If the picker cannot be
     * created, no listener is set and no session state is restored.
     */
    final void init(final Activity activity, boolean isFullScreenActivity, final ViewManager viewManager) {
        synchronized (this) {
            whisperPlayUIHandler = new TabletWhisperPlayUIHandler(activity,
                    isFullScreenActivity, viewManager, getLocalDevice(),
                    photosLocalFilePathHandler, getDevicePickerContainerView(activity));

            // Inject ordering and metrics into the whisperplay whisperPlayUIHandler
            whisperPlayUIHandler.setSlideshowOrdering(orderedCollection);
            // Ordering and metrics are injected before the listeners, which in turn require the
            // handler to exist.
            whisperPlayUIHandler.setWhisperPlayProfiler(whisperPlayProfiler);

            setupOnClickListeners();

            // Set before the picker exists, so whisperButtonClick no longer returns early, though
            // it does nothing while devicePicker is null.
            isInForeground = true;

            devicePicker = setupDevicePicker(activity);

            if (devicePicker == null) {
                GLogger.e(TAG, "Failed to setup device picker - stopping whisper play so we " +
                        "don't crash!");
            } else {
                devicePicker.setListener(new DeviceListListener() {
                    @Override
                    public void onDeviceDialogClose(View view, List<Device> deviceList,
                            List<String> serviceIds) {
                        whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPDeviceConnectionMessageDismissed);
                    }

                    @Override
                    public void onDeviceAvailabilityChanged(View view, boolean devicesAvailable) {
                        // Losing all devices while a session is active ends it with the disconnect
                        // message.
                        setWhisperPlayAvailability(devicesAvailable);
                        if (!devicesAvailable && isWhisperPlayModeEnabled()) {
                            disconnectSession(true);
                        }
                    }

                    @Override
                    public void onDeviceSelected(View view, final Device device, String serviceId) {
                        synchronized (WhisperPlayConnectionManager.this) {
                            Device connectedDevice = WhisperPlayConnectionManager.this.connectedDevice;
                            // Selecting the device that is already connected acts as a toggle and
                            // ends the session.
                            if (connectedDevice != null && connectedDevice.getUuid().equals(device.getUuid())) {
                                disconnectSession();
                                return;
                            }
                            // Device selected retrieved from WLPlatform ...
                            clientConnectionManager.enableConnections();

                            selectedDevices.clear();
                            selectedDevices.add(device);
                            if (devicePicker != null) {
                                // The picker gets its own copy of the selection through an
                                // anonymous ArrayList subclass.
                                devicePicker.setInitialDevices(new ArrayList<Device>() {{
                                    addAll(selectedDevices);
                                }});
                            }

                            if (whisperPlayUIHandler != null) {
                                whisperPlayUIHandler.onDeviceConnected();
                            }

                            // Update UI to reflect WhisperPlay mode
                            setWhisperPlayMode();
                            // Must be set before flingSingle, because sendPhoto disconnects when
                            // connectedDevice is null.
                            WhisperPlayConnectionManager.this.connectedDevice = device;
                            if (viewManager != null) { // Fling the selected photo if applicable
                                ViewDescriptor viewDescriptor = viewManager.getViewDescriptor();
                                if (viewDescriptor != null
                                        && viewDescriptor.focusedMediaItemIndex != -1
                                        && viewDescriptor.mediaItem != null) {
                                    // There is a full screen item
                                    flingSingle();
                                }
                                // If the Videos launch with >= 1 devices connected, profile it.
                                if (viewDescriptor != null
                                        && viewDescriptor.mediaType == com.amazon.gallery.framework.model.media.MediaType.VIDEO) {
                                    whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPStartedInVideosContainer);
                                }
                            }
                            // After this the refresh polls the receiver's current photo, and the
                            // heartbeat starts watching the new device.
                            sessionId = UUID.randomUUID();
                            postRefreshUi();
                            onRotation();
                            heartbeatThread.connected(WhisperPlayConnectionManager.this.connectedDevice.getUuid());

                            whisperPlayProfiler.trackEvent(WhisperPlayMetrics.MetricsEvent.WPDeviceOptionTapped);
                        }
                    }

                    @Override
                    public void onDeviceUnselected(View view, Device device, String serviceId) {
                        // Unselecting in the picker ends the session without a message.
                        disconnectSession();
                    }

                    @Override
                    public void onPlayNow(View view) {
                    }
                });
                synchronized (this) {
                    // Shows any existing selection on the new picker; the list is empty when no
                    // session survived.
                    devicePicker.setInitialDevices(new ArrayList<Device>() {{
                        addAll(selectedDevices);
                    }});
                }

                // Restores a session that outlived onPause: it re-selects the device, re-enables
                // connections, replays the saved video state and active photo, and polls the
                // receiver.
                if (isWhisperPlayModeEnabled() && connectedDevice != null) {
                    synchronized (this) {
                        selectedDevices.clear();
                        selectedDevices.add(connectedDevice);
                    }
                    clientConnectionManager.enableConnections();

                    if (whisperPlayUIHandler != null) {
                        whisperPlayUIHandler.onDeviceConnected();
                    }
                    setWhisperPlayMode();
                    if (activePhoto != null && whisperPlayUIHandler != null) {
                        if (videoState != null) {
                            whisperPlayUIHandler.updateVideoState(videoState.seekPosition, videoState.duration, videoState.isPlaying);
                        }
                        whisperPlayUIHandler.setActivePhoto(activePhoto);
                    }
                    devicePicker.setInitialDevices(new ArrayList<Device>() {{
                        addAll(selectedDevices);
                    }});
                    postRefreshUi();
                    onRotation();
                } else {
                    setWhisperPlayMode();
                }

                // Re-applies the toggles saved from the previous handler, because a new handler
                // starts without them.
                if (whisperPlayUIHandler != null) {
                    whisperPlayUIHandler.setShuffle(isShuffleActive);
                    whisperPlayUIHandler.setRepeat(isRepeatActive);
                    whisperPlayUIHandler.setSlideshow(isSlideshowActive, true);
                }

            }
        }
    }

    /**
     * Returns the cache-existence checker built in the constructor.
     */
    public final ILocalFilePath getLocalFilePathHandler() {
        return this.localFilePathHandler;
    }

    /**
     * Helper function to get the most recent photo from the connected device, and then to
     * update whisper play controls.
     *
     */
    public final void postRefreshUi() {
        // Snapshotted so the worker uses the device connected at call time. Nothing happens when
        // none is connected.
        final Device connectedDevice = this.connectedDevice;
        if (connectedDevice != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isInForeground) {
                        AddPhoto className;
                        try {
                            // A failed poll is only logged, and the current active photo is kept.
                            className = clientConnectionManager.getMostRecentPhoto(connectedDevice.getUuid());
                        } catch (Exception e) {
                            GLogger.ex(TAG, "Client failed to poll", e);
                            return;
                        }
                        synchronized (WhisperPlayConnectionManager.this) {
                            // A null reply leaves the current active photo in place.
                            if (className != null) {
                                activePhoto = className;
                                if (whisperPlayUIHandler != null) {
                                    whisperPlayUIHandler.setActivePhoto(activePhoto);
                                }
                            }
                        }
                    }
                }
            }
            ).start();
        }
    }

    /**
     * Wraps a Runnable so that it runs at most once and can be cancelled before it starts. Both
     * run and cancel clear the reference.
     */
    private static final class CancellableRunnable implements Runnable {
        private Runnable runnable;

        private CancellableRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public synchronized void run() {
            // Because both methods are synchronized, a cancel that arrives during run waits for it
            // to finish.
            if (runnable != null) {
                runnable.run();
                runnable = null;
            }
        }

        public synchronized void cancel() {
            runnable = null;
        }
    }

    /**
     * Handled at the delegate level of WLPlatform to handle polling safely only when
     * it is confirmed that the connection has been established
     */
    private WhisperLinkPlatformListener whisperLinkPlatformListener =
            new WhisperLinkPlatformListener() {
                // Runs init on the handler's thread, after the platform has connected.
                @Override
                public void onConnected() {
                    // Now that WL is awake, run the pending initialization
                    handler.post(wpConnectedRunnable);
                }

                /**
                 * A case in which WLPlatform was connected but has now disconnected
                 */
                @Override
                public void onDisconnected() {
                    // When the platform goes away, the session ends without a message.
                    disconnectSession(); // shut down old connection
                }

                @Override
                public void onConnectFailed(int error) {
                    GLogger.e(TAG, "WhisperLink Platform connect FAILED: %d", error);
                }

                @Override
                public void onDisconnectFailed( int error) {
                    GLogger.e(TAG, "WhisperLink Platform disconnect FAILED %d", error);
                }
            };

    /**
     * Derived classes must specify the ViewGroup where the device picker will be displayed.
     * @param activity the active Activity.
     * @return the ViewGroup where the DeviceListButton will be laid out.
     */
    protected abstract ViewGroup getDevicePickerContainerView(Activity activity);

    /**
     * The current index is read under the monitor, but the send happens outside it, because
     * sendPhoto takes the monitor itself.
     */
    public final void next(boolean isFocusChange)

    {
        int next;
        synchronized (this) {
            next = orderedCollection.getNext(collection_index);
        }
        sendPhoto(next, isFocusChange);
    }

    public final void previous(boolean isFocusChange)

    {
        int previous;
        synchronized (this) {
            previous = orderedCollection.getPrevious(collection_index);
        }
        sendPhoto(previous, isFocusChange);
    }

    /**
     * Resolves the index within activeCollection and sends nothing when no item is found there.
     */
    public final void sendPhoto(int mIndex, boolean isFocusChange)

    {
        MediaItem photo = photosLocalFilePathHandler.getMediaItem(this.activeCollection, mIndex);
        if (photo != null) {
            sendPhoto(photo, mIndex, this.activeCollection, false, isFocusChange);
        }
    }

    /**
     * Returns null when the id is not in the DAO. Videos get both a video URL and a photo-type
     * thumbnail URL at the same size, while photos keep the initial empty thumbnail. Either URL
     * may be null if the network call fails.
     */
    public final PhotoUrl getUrlFromNetwork(String itemID, int size) {
        final ObjectID id = ObjectID.parseString(itemID);
        PhotoUrl test = null;
        MediaItem dbItem = mediaItemDao.getItemById(id);

        if (dbItem == null) {
            GLogger.e(TAG, "Requested media item from %s does not exist", itemID);
            return null;
        }

        com.amazon.gallery.framework.model.media.MediaType mediaType = dbItem.getType();
        // Any type other than VIDEO is treated as a photo.
        SennaMediaType req = mediaType == com.amazon.gallery.framework.model.media.MediaType.VIDEO ?
                SennaMediaType.VIDEO : SennaMediaType.PHOTO;

        MediaType thriftType = req ==
                SennaMediaType.PHOTO ? MediaType.PHOTO : MediaType.VIDEO;

        String url = getUrlFromNetwork(dbItem, req, size);
        String thumbURL = "";
        // If the mediaitem is a video, we must provide a thumbnail URL. In this case we hit
        // the REST endpoint to get the proper url
        if (req == SennaMediaType.VIDEO) {
            thumbURL = getUrlFromNetwork(dbItem, SennaMediaType.PHOTO, size);
        }

        test = new PhotoUrl();
        test.id = dbItem.getObjectId().toString();
        test.url = url;
        test.mediaType = thriftType;
        test.thumb_url = thumbURL;

        return test;
    }

    private String getUrlFromNetwork(MediaItem mediaItem, SennaMediaType type, int size) {
        String url;
        try {
            // A synchronous network call that blocks the caller. The size is used for both width
            // and height with scale-to-fit.
            url = NetworkExecutor.getInstance().execute(
                    restClient.getMediaItemURLOperation(mediaItem.getObjectId(),
                            type, size, size, ScaleMode.SCALE_TO_FIT));
        } catch (TerminalException e) {
            GLogger.e(TAG, "Terminal Exception getting Photo url", e);
            url = null;
        }
        return url;
    }

    private static MediaType getThriftMediaType(MediaItem mediaItem) {
        // Any type other than PHOTO is sent as VIDEO.
        return mediaItem.getType() == com.amazon.gallery.framework.model.media.MediaType.PHOTO ?
                MediaType.PHOTO : MediaType.VIDEO;
    }

    private synchronized void postMessage(final String message) {
        // Fling messages are only logged; nothing is shown to the user.
        GLogger.i(TAG, message);
    }

    /**
     * Helper function that performs the necessary calls to send a photo
     * @param mediaItem the mediaItem to be sent
     * @param mIndex the index of the mediaItem in the collection
     * @param collection the collection the mediaItem belongs to
     * @param isSlideshow true if the item is sent by the slideshow rather than manually
     */
    public final void sendPhoto(MediaItem mediaItem, int mIndex, Collection collection, boolean isLastItem,
                          boolean isSlideshow)

    {

        // Local-only items trigger a debug assertion and are not sent. isLastItem is only passed
        // on to the FlingRequest, and isSlideshow affects only metrics and the manual-fling flag.
        if (!MediaItemUtil.isCloudMediaItem(mediaItem)) {
            DebugAssert.assertMsg("WhisperPlay: Can't fling a device photo!");
        } else {
            AddPhoto msg = null;
            SennaMediaType mediaType;
            synchronized (this) {
                // Without a connected device the session is reset silently and nothing is queued.
                if (connectedDevice == null) {
                    disconnectSession(false);
                    return;
                }
                if (whisperPlayUIHandler != null) {
                    whisperPlayUIHandler.showLoadingIndicator();
                }

                this.collection_index = mIndex;
                this.collection_size = collection.getCollectionSize();
                // The ordering is resized only when the collection changes, so an existing shuffle
                // order survives sends within the same collection.
                if (activeCollection == null || !activeCollection.equals(collection)) {
                    orderedCollection.setCollectionSize(collection_size);
                }
                this.activeCollection = collection;

                Device localDevice = getLocalDevice();
                mediaType = mediaItem.getType() == com.amazon.gallery.framework.model.media.MediaType.VIDEO ?
                        SennaMediaType.VIDEO : SennaMediaType.PHOTO;

                // mediaItem is the new media item to send

                Photo photo = new Photo();
                photo.collection = collection;
                photo.collectionIndex = mIndex;
                photo.id = mediaItem.getObjectId().toString();
                photo.mediaType = getThriftMediaType(mediaItem);
                photo.width = mediaItem.getWidth();
                photo.height = mediaItem.getHeight();

                // Tagged with the local device UUID as sender. Neighbours come from
                // orderedCollection, and -1 means there is none on that side.
                msg = new AddPhoto(localDevice.getUuid(), photo);
                int leftIndex = orderedCollection.getPrevious(mIndex);
                int rightIndex = orderedCollection.getNext(mIndex);

                MediaItem leftMediaItem = leftIndex != -1 ? photosLocalFilePathHandler
                        .getMediaItem(collection, leftIndex) : null;
                MediaItem rightMediaItem = rightIndex != -1 ? photosLocalFilePathHandler
                        .getMediaItem(collection, rightIndex) : null;

                // If present, send left photo
                if (leftMediaItem != null) {
                    Photo photoLeft = new Photo();
                    photoLeft.collection = collection;
                    photoLeft.collectionIndex = leftIndex;
                    photoLeft.id = leftMediaItem.getObjectId().toString();
                    photoLeft.mediaType = getThriftMediaType(leftMediaItem);
                    photoLeft.width = leftMediaItem.getWidth();
                    photoLeft.height = leftMediaItem.getHeight();
                    msg.setLeftPhoto(photoLeft);
                }
                // If present, send right photo
                if (rightMediaItem != null) {
                    Photo photoRight = new Photo();
                    photoRight.collection = collection;
                    photoRight.collectionIndex = rightIndex;
                    photoRight.id = rightMediaItem.getObjectId().toString();
                    photoRight.mediaType = getThriftMediaType(rightMediaItem);
                    photoRight.width = rightMediaItem.getWidth();
                    photoRight.height = rightMediaItem.getHeight();
                    msg.setRightPhoto(photoRight);
                }

                // Set before the fling is queued, so polls and UI updates already see the new
                // item.
                activePhoto = msg;
                if (whisperPlayUIHandler != null) {
                    whisperPlayUIHandler.setActivePhoto(activePhoto);
                }
            }


            // Queued outside the monitor; photoFlinger performs the transfer and reports back
            // through its responder.
            photoFlinger.enqueueFling(new FlingRequest(msg, clientConnectionManager, connectedDevice,
                    mediaType, mediaItem, isLastItem));

            // We consider slideshow an automatic action, therefore not manual
            isLastMediaItemFlungManually = !isSlideshow;

            // Records one manual or slideshow metric event, chosen by media type.
            if (mediaType == SennaMediaType.PHOTO) {
                whisperPlayProfiler.trackEvent(
                        isSlideshow ?
                                WhisperPlayMetrics.MetricsEvent.WPPhotoFlungBySlideshow
                                :
                                WhisperPlayMetrics.MetricsEvent.WPPhotoFlungManually
                );
            } else if (mediaType == SennaMediaType.VIDEO) {
                whisperPlayProfiler.trackEvent(
                        isSlideshow ?
                                WhisperPlayMetrics.MetricsEvent.WPVideoFlungBySlideshow
                                :
                                WhisperPlayMetrics.MetricsEvent.WPVideoFlungManually
                );
            }
        }
    }

    /**
     * Exposes the shared metrics wrapper that is also given to each UI handler.
     */
    public final WhisperPlayMetrics getWhisperPlayProfiler() {
        return whisperPlayProfiler;
    }
}
