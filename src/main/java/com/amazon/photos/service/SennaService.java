/*
 * Keeps a cloud metadata database in step with the remote service by running syncs on a poll
 * thread whose interval depends on whether a client is bound. Binding registers a view-state
 * listener and switches to a 15-second foreground interval; unbinding removes the listener and
 * restores the one-hour background interval. On each poll, if network access is allowed for the
 * current poll type and the display is on, it first syncs the album being viewed (currentAlbumId,
 * shared by the listener and the poll thread) and then syncs the album list, followed by the
 * photos of each album reported as added or modified. Album and photo syncs use an IBF exchange
 * with the server and fall back to a full paged download when the difference is too large or there
 * is no local data.
 */
package com.amazon.photos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.amazon.onelens.serialization.ClientSyncContext;
import com.amazon.onelens.serialization.DifferenceTooLargeException;
import com.amazon.onelens.serialization.ProtocolVersion;
import com.amazon.onelens.serialization.SyncContextBuilder;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.device.managers.NetworkConnectivity;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity.NetworkOperationType;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.state.SimpleStateChangeListener;
import com.amazon.photos.display.state.StateChangeListener;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.metadata.MetadataDBImpl;
import com.amazon.photos.metadata.MetadataDBImpl.AlbumPersister;
import com.amazon.photos.metadata.MetadataDBImpl.PhotoPersister;
import com.amazon.photos.metrics.AggregatedMetricsCollector;
import com.amazon.photos.metrics.AggregatedMetricsTimer;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.CursorList;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.service.NetworkExecutor.PagedResultHandler;
import com.amazon.photos.service.NetworkExecutor.ResultHandler;
import com.amazon.gallery.framework.network.http.PollThread;
import com.amazon.gallery.framework.network.http.PollThread.PollType;
import com.amazon.photos.service.http.InvalidParameterException;
import com.amazon.photos.service.http.SennaClient;
import com.amazon.photos.service.http.SennaClient.PagedSennaOperation;
import com.amazon.photos.service.http.SennaClient.SennaOperation;
import com.amazon.photos.service.http.TerminalException;
import com.amazon.photos.service.sync.ChangeList;
import com.amazon.photos.service.sync.IBFUtility;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Service used to sync with the senna service. */
public class SennaService extends Service {
    private static final String TAG = "SennaService";

    /**
     * Interval set by bind(): 15 seconds between polls while a client is bound.
     */
    private static final long FOREGROUND_POLL_INTERVAL = 15;
    private static final TimeUnit FOREGROUND_POLL_INTERVAL_UNIT = TimeUnit.SECONDS;
    /**
     * Interval of one hour. It is the initial interval given to the poll thread and is restored by
     * onUnbind.
     */
    private static final long BACKGROUND_POLL_INTERVAL = 1;
    private static final TimeUnit BACKGROUND_POLL_INTERVAL_UNIT = TimeUnit.HOURS;

    /**
     * Used to build every sync context. Its version number is also sent with every IBF request, so
     * both sides of the exchange use the same protocol.
     */
    static final ProtocolVersion syncVersion = ProtocolVersion.V2;

    /**
     * Album the user is viewing from the cloud source, or null. The listener thread writes it and
     * the poll thread reads it, so it is volatile. The poll thread copies it to a local before the
     * null check so the value cannot change between the check and its use.
     */
    @CheckForNull
    private volatile ObjectID currentAlbumId;

    /**
     * Registered in bind() and removed in onUnbind(), so it only reacts to navigation while a
     * client is bound.
     */
    StateChangeListener stateChangeListener =
            new SimpleStateChangeListener() {
                public void onStateChanged(@CheckForNull final ViewState viewState) {
                    // A null view state leaves currentAlbumId unchanged.
                    if (viewState != null) {
                        StateManager stateManager =
                                GlobalScope.getInstance().createStateManager();
                        ObjectID newAlbumId = viewState.getAlbumId();
                        DataSource source = stateManager.getDataSource();
                        // A repeat notification for the album already tracked is dropped, so it
                        // does not start a second foreground sync.
                        if (newAlbumId != null && newAlbumId.equals(currentAlbumId)) {
                            Log.v(TAG, "SennaService#onStateChanged() invoked with current albumId (%s), ignoring", newAlbumId);
                        } else if (source == DataSource.CLOUD && newAlbumId != null && !ObjectID.getRoot().equals(newAlbumId)) {
                            Log.v(TAG, "SennaService#onStateChanged() invoked; albumId = %s", newAlbumId);
                            currentAlbumId = newAlbumId;
                            syncAlbumInForeground(newAlbumId);
                        } else {
                            // Any other state (no album, the root, or a non-cloud source) clears
                            // the tracked album, so the poll thread no longer syncs it first.
                            currentAlbumId = null;
                        }
                    }
                }
            };

    @NonNull
    private final IBinder binder = new SennaBinder();

    @NonNull
    private final PollThread pollThread =
            new PollThread(
                    "SennaService.PollThread",
                    new Runnable() {
                        // Runs on the poll thread and reads pollThread through the enclosing
                        // instance, which is assigned by the time the thread is started.
                        public void run() {
                            Log.d(TAG, "Running SyncAlbums: " + DisplayMetrics.isDisplayOn());
                            // The poll type selects the network policy that is checked. FOREGROUND
                            // maps to POLLING_SYNC_FOREGROUND, and any other type maps to
                            // SYNC_BACKGROUND.
                            PollType pollType = pollThread.getPollType();
                            NetworkConnectivity networkManager =
                                    GlobalScope.getInstance().createDeviceStateManager().getNetworkManager();
                            NetworkOperationType networkOptType =
                                    pollType == PollType.FOREGROUND ? NetworkOperationType.POLLING_SYNC_FOREGROUND
                                            : NetworkOperationType.SYNC_BACKGROUND;
                            // If either check fails, this poll does nothing at all, not even for
                            // the viewed album.
                            if (networkManager.isNetworkAccessAllowed(networkOptType) && DisplayMetrics.isDisplayOn()) {
                                // If user is currently viewing an album, sync it first
                                ObjectID tempAlbumId = currentAlbumId;
                                if (tempAlbumId != null) {
                                    // Blocks until the viewed album has finished syncing, so it is
                                    // done before the full album pass starts.
                                    syncAlbumBlockingInBackground(tempAlbumId);
                                }
                                syncAlbums();
                            }
                        }
                    },
                    BACKGROUND_POLL_INTERVAL,
                    BACKGROUND_POLL_INTERVAL_UNIT,
                    PollType.BACKGROUND);

    /**
     * Obtained once per service instance and shared by all inner operation classes below.
     */
    @NonNull
    protected final SennaClient sennaClient = GlobalScope.getInstance().createSennaClient();
    @NonNull
    protected final MetadataDBImpl cloudMetadataDb = GlobalScope.getInstance().createCloudMetadataDB();
    @NonNull
    protected final NetworkExecutor networkExecutor = NetworkExecutor.getInstance();

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int id) {
        Log.v(TAG, "SennaService#onStartCommand(Intent, int, int) invoked");
        super.onStartCommand(intent, flags, id);
        // start the pollthread.
        if (!pollThread.isAlive()) {
            Log.i(TAG, "Starting PollThred");
            pollThread.start();
        } else {
            Log.i(TAG, "PollThred already running. Signalling.");
            pollThread.signal();
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /** {@inheritDoc} */
    @NonNull
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "SennaService#onBind(Intent) invoked");
        // onBind and onRebind both go through bind(). onRebind is only delivered because onUnbind
        // returns true.
        bind();
        return binder;
    }

    /** {@inheritDoc} */
    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "SennaService#onRebind(Intent) invoked");
        bind();
    }

    /** Registers the state listener and switches polling to the foreground interval */
    private void bind() {
        StateManager stateManager = GlobalScope.getInstance().createStateManager();
        stateManager.addStateChangeListener(stateChangeListener);
        // The poll type changes as well as the interval, and the poll type decides which network
        // policy run() checks.
        pollThread.setPollInterval(FOREGROUND_POLL_INTERVAL, FOREGROUND_POLL_INTERVAL_UNIT, PollType.FOREGROUND);
        // sync interesting albums if we have foregrounded
        pollThread.signal();
        Log.i(TAG, "Signalling poll thread.");
    }

    /** {@inheritDoc} */
    @Override
    public boolean onUnbind(final Intent intent) {
        Log.v(TAG, "SennaService#onUnbind(Intent) invoked");
        super.onUnbind(intent);
        StateManager stateManager = GlobalScope.getInstance().createStateManager();
        // currentAlbumId is not cleared here, so the last viewed album is still synced first on
        // each background poll until a bound listener changes it.
        stateManager.removeStateChangeListener(stateChangeListener);
        pollThread.setPollInterval(BACKGROUND_POLL_INTERVAL, BACKGROUND_POLL_INTERVAL_UNIT, PollType.BACKGROUND);
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        Log.v(TAG, "SennaService#onDestroy() invoked");
        try {
            // The interrupt makes a blocking future.get() in syncAlbums or
            // syncAlbumBlockingInBackground throw InterruptedException on the poll thread. join()
            // then waits for that thread to end.
            pollThread.interrupt();
            pollThread.join();
        } catch (InterruptedException e) {
            // This is reached if the thread running onDestroy is itself interrupted while waiting.
            // The service then stops waiting for the poll thread.
            Log.ex(TAG, "InterruptedException while waiting for poll thread to terminate", e);
        }
    }

    /**
     * Interrupts poll interval to trigger immediate sync.
     */
    public void performSync() {
        pollThread.signal();
    }

    /** Syncs all albums. */
    protected void syncAlbums() {
        Log.v(TAG, "SennaService#syncAlbums() invoked");
        try {
            // The album-level sync runs on the background executor while this thread blocks for
            // its result. The result is the ids of albums that were added or modified, or, after a
            // fallback, every sub-album of the root.
            Future<Collection<ObjectID>> future =
                    networkExecutor.executeBackground(new IBFSyncAlbumsOperation());
            Collection<ObjectID> updated = future.get();
            // Albums are synced one at a time in the returned order, and each one blocks until it
            // is done.
            for (ObjectID albumId : updated) {
                // An interrupt (onDestroy) stops the loop instead of queuing the remaining albums.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                Log.v(TAG, "Recursively syncing " + albumId);
                syncAlbumBlockingInBackground(albumId);
            }
        } catch (InterruptedException ex) {
            Log.wx(TAG, "InterruptedException while SennaService#syncAlbums()", ex);
            // Catching InterruptedException clears the flag, so it is set again. The rest of this
            // poll and the poll thread's own loop can then still see the shutdown request.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            // A failed album-list sync is only logged, and no album photos are synced on this
            // poll.
            Log.wx(TAG, "ExecutionException while SennaService#syncAlbums()", ex);
        }
        Log.v(TAG, "SennaService#syncAlbums() completed");
    }

    /**
     * Sync a particular album, in a non-blocking way. The outcome is only logged.
     *
     * @param albumId the id of the album to sync
     */
    private void syncAlbumInForeground(final ObjectID albumId) {
        Log.v(TAG, "SennaService#syncAlbumInForeground(ObjectID=" + albumId + ") invoked");
        // Called on the listener's thread. The sync is handed to the foreground executor with a
        // handler, so the listener returns at once.
        networkExecutor.executeForeground(
                new IBFSyncPhotosOperation(albumId),
                new ResultHandler<Collection<ObjectID>>() {
                    @Override
                    public void onSuccess(final Collection<ObjectID> datum) {
                        Log.v(TAG, "SennaService#syncAlbumInForeground(ObjectID=" + albumId + ") succeeded");
                    }

                    @Override
                    public void onFailure(final TerminalException exception) {
                        Log.vx(TAG, "SennaService#syncAlbumInForeground(ObjectID=" + albumId + ") failed", exception);
                    }
                });
    }

    /**
     * Sync a particular album, in a blocking way.
     *
     * @param albumId the id of the album to sync
     */
    private void syncAlbumBlockingInBackground(final ObjectID albumId) {
        Log.v(TAG, "SennaService#syncAlbumBlockingInBackground(ObjectID=%s) invoked", albumId);
        Future<Collection<ObjectID>> future =
                networkExecutor.executeBackground(new IBFSyncPhotosOperation(albumId));
        try {
            // The result is discarded; the call is made only to wait until the sync has finished
            // or failed.
            future.get();
        } catch (InterruptedException ex) {
            Log.wx(TAG, "InterruptedException while SennaService#syncAlbumBlockingInBackground(ObjectID)", ex);
            // The interrupt flag is restored for the same reason as in syncAlbums, so the caller's
            // loop check can stop early.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            Log.wx(TAG, "ExecutionException while SennaService#syncAlbumBlockingInBackground(ObjectID)", ex);
        }
        Log.v(TAG, "SennaService#syncAlbumBlockingInBackground(ObjectID=%s) complete", albumId);
    }

    /** Base interface for sync operations */
    interface SyncOperation<V>
            extends
                SennaOperation<Collection<ObjectID>> {
        /** {@inheritDoc} */
        @NonNull
        Collection<ObjectID> get()
                throws TerminalException;
    }

    /** Runs the IBF sync process for a given album */
    abstract class AbstractIBFSyncOperation<V>
            implements
                SyncOperation<V> {
        @NonNull
        protected final ObjectID albumId;
        /**
         * Snapshot of the database's session counter, taken before any local data is read. After
         * the exchange, a different counter value causes the protocol to restart, so syncIBF never
         * receives a context built before the counter changed.
         */
        private int sessionCounter;

        public AbstractIBFSyncOperation(@NonNull final ObjectID albumId) {
            this.albumId = albumId;
            sessionCounter = cloudMetadataDb.getSessionCounter();
        }

        public Collection<ObjectID> get()
                throws TerminalException {
            // Both paths assign this value: the IBF result or the fallback result.
            Collection<ObjectID> updatedIds = null;
            AggregatedMetricsCollector metricsCollector = GlobalScope.getInstance().createAggregatedMetricsCollector();
            // Counted once per call to get(), including each restart caused by a session counter
            // change.
            metricsCollector.incrementMetricCounter(TAG, MetricsEvent.SENNA_IBF_SYNC_LOOP, "Count");
            AggregatedMetricsTimer protocolTimer =
                    metricsCollector.createTimer(TAG, MetricsEvent.SENNA_IBF_SYNC_LOOP, "Total");
            int protocolTimerId = protocolTimer.start();
            try {
                // The inner finally stops the total timer on every exit: a normal return, a
                // restart, DifferenceTooLargeException (caught below) or a TerminalException,
                // which propagates to the caller.
                try {
                    SyncContextBuilder syncBuilder = new SyncContextBuilder(syncVersion);
                    AggregatedMetricsTimer syncBuilderTimer =
                            metricsCollector.createTimer(TAG, MetricsEvent.SENNA_IBF_BUILD, "Elapsed");
                    int syncBuilderTimerId = syncBuilderTimer.start();
                    // May throw DifferenceTooLargeException, for example when there is no local
                    // content. That skips the exchange and goes straight to doNormalSync.
                    populateBuilder(syncBuilder);
                    syncBuilderTimer.stop(syncBuilderTimerId);
                    ClientSyncContext context = syncBuilder.buildClientContext();

                    // The first round trip is not counted as a retry. For example, three round
                    // trips add 2 to the RETRY counter.
                    boolean isRetry = false;
                    while (!context.isProtocolDone()) {
                        // this loop runs once for each round trip to the server,
                        // count how many extra round trips were required
                        if (isRetry) {
                            metricsCollector.incrementMetricCounter(TAG, MetricsEvent.SENNA_IBF_RETRY, "Count");
                        } else {
                            isRetry = true;
                        }
                        // Each round marshals the context's next request, sends it synchronously
                        // through the version-specific operation and feeds the reply back. The
                        // loop ends when the context reports that the protocol is done.
                        final byte[] request = context.getNextMarshalledRequest();
                        final SennaOperation<byte[]> operation =
                                getSennaOperation(syncVersion.getVersionNumber(), request);
                        final byte[] response = NetworkExecutor.execute(operation);
                        AggregatedMetricsTimer unravelTimer =
                                metricsCollector.createTimer(TAG, MetricsEvent.SENNA_IBF_UNRAVEL, "Elapsed");
                        int unravelTimerId = unravelTimer.start();
                        context.processMarshalledResponse(response);
                        unravelTimer.stop(unravelTimerId);
                    }
                    // If the counter moved during the exchange, the snapshot is updated and the
                    // whole protocol is rerun from a fresh builder. Every further change triggers
                    // another rerun.
                    int newSessionCounter = cloudMetadataDb.getSessionCounter();
                    if (sessionCounter != newSessionCounter) {
                        sessionCounter = newSessionCounter;
                        // The recursive call has its own loop count and timers. This call's total
                        // timer is still stopped by the finally when it returns.
                        return get();
                    }

                    AggregatedMetricsTimer applyDifferencesTimer =
                            metricsCollector.createTimer(
                                    TAG,
                                    MetricsEvent.SENNA_IBF_APPLY_DIFFERENCE,
                                    "Elapsed");
                    int applyDifferencesTimerId = applyDifferencesTimer.start();
                    // Applies the computed differences for albumId to the local database and
                    // returns what changed.
                    ChangeList result = cloudMetadataDb.syncIBF(context, albumId);
                    applyDifferencesTimer.stop(applyDifferencesTimerId);
                    // Only ADDED and MODIFIED ids are returned. Removed items are not reported, so
                    // callers never schedule further syncs for them.
                    updatedIds =
                            result.getChangeListForTypes(
                                    ChangeList.ChangeType.ADDED,
                                    ChangeList.ChangeType.MODIFIED);
                } finally {
                    protocolTimer.stop(protocolTimerId);
                }
            } catch (DifferenceTooLargeException dtle) {
                metricsCollector.incrementMetricCounter(TAG, MetricsEvent.SENNA_IBF_DIFFERENCE_TOO_LARGE, "Count");
                Log.ix(TAG, "Caught a DifferenceTooLargeException falling back to cold boot", dtle);
                // A full paged sync replaces the IBF result. Its TerminalException propagates, and
                // its result lists everything stored rather than only the changes.
                updatedIds = doNormalSync();
            }
            return updatedIds;
        }

        // Getting the initial state for the sync context.
        protected abstract void populateBuilder(SyncContextBuilder builder)
                throws DifferenceTooLargeException;

        // An action chain to run a single step of the IBF sync protocol on senna
        @NonNull
        protected abstract SennaOperation<byte[]> getSennaOperation(int version, byte[] marshalledSyncContext)
                throws InvalidParameterException;

        // on too large difference approach
        @NonNull
        protected abstract List<ObjectID> doNormalSync()
                throws TerminalException;
    }

    /** Sync photos for a given album */
    class IBFSyncPhotosOperation
            extends
                AbstractIBFSyncOperation<Photo> {
        public IBFSyncPhotosOperation(@NonNull final ObjectID albumId) {
            // The session counter snapshot is taken in the super constructor, when the operation
            // is created, not when get() runs.
            super(albumId);
        }

        protected void populateBuilder(SyncContextBuilder builder)
                throws DifferenceTooLargeException {
            CursorList<Photo> photos = null;
            try {
                // An album with no local photos is treated as too large a difference, so it is
                // fetched with a full download instead of an exchange.
                photos = cloudMetadataDb.getAlbumPhotos(albumId);
                if (photos.isEmpty()) {
                    throw new DifferenceTooLargeException("No local content");
                }
                for (Photo p : photos) {
                    // Each photo is converted with its album id before it is added to the builder.
                    builder.addMedia(IBFUtility.photoToIBFPhoto(albumId, p));
                }
            } finally {
                if (photos != null) {
                    // The cursor is closed even when the empty check throws. The null check covers
                    // the case where getAlbumPhotos itself throws.
                    photos.close();
                }
            }
        }

        @NonNull
        protected SennaOperation<byte[]> getSennaOperation(int version, byte[] marshalledSyncContext)
                throws InvalidParameterException {
            // Builds one round trip for this album's photos, carrying the version and the
            // marshalled context.
            return sennaClient.syncIBFPhotos(version, albumId, marshalledSyncContext);
        }

        /** if the ibf sync protocol failed due to an overly large different, actual sync the album */
        protected List<ObjectID> doNormalSync()
                throws TerminalException {
            // Returns the id of every photo now stored for the album, not only the changed ones.
            return new SyncPhotosOperation(albumId).get();
        }
    };

    /** Sync albums in senna */
    class IBFSyncAlbumsOperation
            extends
                AbstractIBFSyncOperation<Album> {
        public IBFSyncAlbumsOperation() {
            // Album-level operations use the root id as their album id.
            super(ObjectID.getRoot());
        }

        protected void populateBuilder(SyncContextBuilder builder)
                throws DifferenceTooLargeException {
            CursorList<Album> albums = null;
            try {
                // Only the root's direct sub-albums are compared. An empty result forces the full
                // album download.
                albums = cloudMetadataDb.getSubAlbums(ObjectID.getRoot());
                if (albums.isEmpty()) {
                    throw new DifferenceTooLargeException("No local content");
                }
                for (Album a : albums) {
                    builder.addFolder(IBFUtility.albumToFolder(a));
                }
            } finally {
                if (albums != null) {
                    albums.close();
                }
            }
        }

        @NonNull
        protected SennaOperation<byte[]> getSennaOperation(int version, byte[] marshalledSyncContext)
                throws InvalidParameterException {
            // The album request carries no album id, only the version and the context.
            return sennaClient.syncIBFAlbums(version, marshalledSyncContext);
        }

        /** if the ibf sync protocol failed due to an overly large different, actual sync the albums */
        protected List<ObjectID> doNormalSync()
                throws TerminalException {
            // The full album sync returns the id of every root sub-album now stored.
            return new SyncAlbumsOperation().get();
        }
    };

    /** A {@link SennaOperation} implementation for sync operations. */
    abstract class AbstractSyncOperation<V>
            implements
                SyncOperation<V>,
                PagedResultHandler<V> {
        /**
         * Album whose contents are fetched. Subclasses use it for both the request and the
         * read-back of ids.
         */
        @NonNull
        protected final ObjectID albumId;
        /**
         * Recorded by onFailure and checked by get() after execute returns. It is never reset, so
         * a second get() on the same instance would throw it again.
         */
        @CheckForNull
        private TerminalException exception;

        public AbstractSyncOperation(@NonNull final ObjectID albumId) {
            this.albumId = albumId;
            exception = null;
        }

        /** {@inheritDoc} */
        public @NonNull List<ObjectID> get()
                throws TerminalException {
            final PagedSennaOperation<V> operation = getSennaOperation();
            // Results are delivered to this object as the handler through before(), onSuccess for
            // each page, after() and onFailure.
            networkExecutor.execute(operation, this);
            if (exception != null) {
                throw exception;
            }
            // Ids are read back from the database, so the result is everything stored under the
            // album after the download.
            return getUpdatedIds();
        }

        /** {@inheritDoc} */
        public void onFailure(final TerminalException exception) {
            // A failure is only recorded here; it is thrown from get() rather than from the
            // callback.
            this.exception = exception;
        }

        /** Called before the first returned page. */
        public void before() {
            // no action
        }

        /** Called after the last returned page. */
        public void after() {
            // no action
        }

        /** Gets {@link PagedSennaOperation} */
        @NonNull
        protected abstract PagedSennaOperation<V> getSennaOperation()
                throws InvalidParameterException;

        /** Get the list of updated IDs for this {@link SennaOperation}. */
        @NonNull
        protected abstract List<ObjectID> getUpdatedIds();
    }

    /**
     * Implementation of {@link SennaOperation} that retrieves photos from senna
     * for a given album.
     */
    class SyncPhotosOperation
            extends
                AbstractSyncOperation<Photo> {
        /**
         * Persister for this album, obtained once in the constructor and used for every page.
         */
        @NonNull
        private final PhotoPersister dbHandler;

        public SyncPhotosOperation(@NonNull final ObjectID albumId) {
            super(albumId);
            dbHandler = cloudMetadataDb.getSyncAlbumHandler(albumId);
        }

        /** {@inheritDoc} */
        public void onSuccess(final List<Photo> photos) {
            // Each page is persisted as soon as it arrives.
            dbHandler.persistPhotos(photos);
        }

        /** {@inheritDoc} */
        @Override
        protected @NonNull List<ObjectID> getUpdatedIds() {
            final CursorList<Photo> photos = cloudMetadataDb.getAlbumPhotos(albumId);
            // The ids are copied out of the list returned by the database before its cursor is
            // closed.
            try {
                // The AbstractList is a read-only view over the cursor that reads each element
                // through photos.get(index). The ArrayList copy constructor walks it through
                // size() and get(), producing an independent list before the finally closes the
                // cursor.
                return new ArrayList<ObjectID>(new AbstractList<ObjectID>() {
                    public ObjectID get(final int index) {
                        return photos.get(index).getId();
                    }

                    public int size() {
                        return photos.size();
                    }
                });
            } finally {
                photos.close();
            }
        }

        /** {@inheritDoc} */
        @Override
        protected PagedSennaOperation<Photo> getSennaOperation()
                throws InvalidParameterException {
            // Paged request for every photo in this album.
            return sennaClient.getPhotos(albumId);
        }

        /** notifies the DB handler before the first page */
        @Override
        public void before() {
            // Forwards the start of the paged download to the persister before any page is
            // written.
            dbHandler.before();
        }

        /** notifies the DB handler after the last page */
        @Override
        public void after() {
            // Forwards the end of the paged download to the persister after the last page.
            dbHandler.after();
        }
    }

    /**
     * Implementation of {@link SennaOperation} that retrieves all albums from
     * senna.
     */
    class SyncAlbumsOperation
            extends
                AbstractSyncOperation<Album> {
        /**
         * Persister obtained from getColdBootSyncAlbumsHandler, shared by every page of one album
         * download.
         */
        @NonNull
        private final AlbumPersister dbHandler;

        public SyncAlbumsOperation() {
            super(ObjectID.getRoot());
            dbHandler = cloudMetadataDb.getColdBootSyncAlbumsHandler();
        }

        /** {@inheritDoc} */
        public void onSuccess(final List<Album> albums) {
            // Each page of albums is persisted as soon as it arrives.
            dbHandler.persistAlbums(albums);
        }

        /**
         * Gets all updated {@link ObjectID}s.
         *
         * @return the list of updated ids
         */
        protected @NonNull List<ObjectID> getUpdatedIds() {
            // Reads back every root sub-album and copies the ids out the same way as the photo
            // variant, before the cursor is closed.
            final CursorList<Album> albums = cloudMetadataDb.getSubAlbums(ObjectID.getRoot());
            try {
                return new ArrayList<ObjectID>(new AbstractList<ObjectID>() {
                    /** {@inheritDoc} */
                    public ObjectID get(final int index) {
                        return albums.get(index).getId();
                    }

                    /**
                     * {@inheritDoc}
                     *
                     * @return The size of album list
                     */
                    public int size() {
                        return albums.size();
                    }
                });
            } finally {
                albums.close();
            }
        }

        /** {@inheritDoc} */
        @Override
        protected PagedSennaOperation<Album> getSennaOperation()
                throws InvalidParameterException {
            // Paged request for all albums; it takes no album id.
            return sennaClient.getAlbums();
        }

        /** notifies the DB handler before the first page */
        @Override
        public void before() {
            // Forwards the start of the paged album download to the persister.
            dbHandler.before();
        }

        /** notifies the DB handler after the last page */
        @Override
        public void after() {
            // Forwards the end of the paged album download to the persister.
            dbHandler.after();
        }
    }

    /** Service binder for the sync service. */
    public class SennaBinder
            extends
                Binder {
        @NonNull
        public SennaService getService() {
            // Returns the enclosing service instance, so bound clients in the same process can
            // call methods such as performSync directly.
            return SennaService.this;
        }
    }
}
