package com.amazon.photos.launcher;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.local.LocalAlbum;
import com.amazon.photos.local.LocalMetadataDB;
import com.amazon.photos.metadata.DatabaseObserver;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.service.sync.ChangeList;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CMSSync manages the changes in the db and sync them to CMS service
 */

public class CMSSync implements DatabaseObserver {
    public static final String FORCE_SYNC = "force_sync";
    private static final String TAG = "CMSSync";
    @NonNull
    private static CMSSync instance = new CMSSync();

    /**
     * Base sleep time in milliseconds between pages.
     * A failed page is sent again, with the sleep growing on each failure, up to MAX_PAGE_RETRIES times.
     */
    private static final int BETWEEN_PAGES_SLEEP_TIME = 500;

    /**
     * Maximum number of consecutive retries of one page before it is skipped.
     */
    private static final int MAX_PAGE_RETRIES = 5;

    /**
     * The executor to perform CMS sync operations on a background thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Indicator for local photos, sync in progress
     * In many cases we want to sync all the albums. Track if we have pending operations
     */
    @NonNull
    private final AtomicBoolean localSyncInProgress = new AtomicBoolean();

    /** Singleton */
    private CMSSync() {
    }

    /** @return The singleton instance of this class. */
    public static CMSSync getInstance() {
        return instance;
    }

    /**
     * Sync the changes to CMS service
     *
     * @param changeList the change list object
     */
    public void syncCloudAlbums(final ChangeList changeList) {
        // All sync work runs on one background thread in submission order, so the back-off sleeps
        // in paginateAdd hold back every change list queued after it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleChangeList(changeList);
            }
        });
    }

    /**
     * Sync all the local albums to CMS service
     */
    public void syncAllLocalAlbums() {
        if (!localSyncInProgress.get()) {
            // The flag only covers building the change list on the calling thread. It is cleared
            // as soon as the work is queued, not when the sync finishes.
            localSyncInProgress.set(true);

            // Every top-level local album is reported as ADDED, so the full set is sent again.
            final List<Album> albumList = GlobalScope.getInstance().createLocalMetadataDB().getSubAlbums(ObjectID.getRoot());
            final ChangeList changeList = new ChangeList(DataSource.LOCAL);
            for (Album album : albumList) {
                changeList.add(album.getId(), ChangeList.ChangeType.ADDED);
            }
            syncLocalAlbums(changeList);

            localSyncInProgress.set(false);
        }
    }

    /**
     * Sync the change in local album to CMS service
     *
     * @param changeList the change list object
     */
    public void syncLocalAlbums(final ChangeList changeList) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // When external storage is unavailable at run time, this change list is dropped
                // rather than retried.
                if (GlobalScope.getInstance().createDeviceStateManager().getExternalStorageManaager()
                        .isExternalStorageAvailable()) {
                    handleChangeList(changeList);
                }
            }
        });
    }

    /**
     * Process the change list object.
     *
     * Intercept replace operations.
     *
     * @param changeList the change list object
     */
    private void handleChangeList(final ChangeList changeList) {
        final CMSClient cmsClient = GlobalScope.getInstance().createCMSClient();
        final Set<ObjectID> albumsAdded = changeList.getChangeListForType(ChangeList.ChangeType.ADDED);
        final Set<ObjectID> albumsModified = changeList.getChangeListForType(ChangeList.ChangeType.MODIFIED);
        final Set<ObjectID> albumsUpdated = changeList.getChangeListForType(ChangeList.ChangeType.UPDATED);
        final Set<ObjectID> albumsDeleted = changeList.getChangeListForType(ChangeList.ChangeType.REMOVED);
        final DataSource dataSource = changeList.getDataSource();
        // Exactly one local removal and one local addition, with nothing else, is treated as one
        // album replacing another and sent as a single replace call.
        if (dataSource == DataSource.LOCAL &&
                albumsAdded.size() == 1 &&
                albumsDeleted.size() == 1 &&
                albumsModified.isEmpty() &&
                albumsUpdated.isEmpty()) {
            // Both sets hold exactly one id here, so element 0 exists.
            final ObjectID oldAlbumId = albumsDeleted.toArray(new ObjectID[1])[0];
            final ObjectID newAlbumId = albumsAdded.toArray(new ObjectID[1])[0];
            final LocalMetadataDB db = GlobalScope.getInstance().createLocalMetadataDB();
            final Context context = GlobalScope.getInstance().createContext();
            // The removed album is rebuilt from its id rather than read from the database.
            final Album oldAlbum = new LocalAlbum(context, oldAlbumId.getLeastSignificantBits(), "OldAlbum");
            final Album newAlbum = db.getAlbum(newAlbumId);
            // If the new album can no longer be found, no call is made for this change list.
            if (oldAlbum != null && newAlbum != null) {
                cmsClient.replaceAlbum(oldAlbum, newAlbum);
            }
        } else {
            // Added, modified and updated albums go out as separate paginated batches. All
            // removals then go in one call, which also runs when there are none.
            paginateAdd(cmsClient, convertObjectIDToAlbumList (albumsAdded, dataSource));
            paginateAdd(cmsClient, convertObjectIDToAlbumList (albumsModified, dataSource));
            paginateAdd(cmsClient, convertObjectIDToAlbumList (albumsUpdated, dataSource));
            cmsClient.removeAlbums(dataSource, albumsDeleted.toArray(new ObjectID[albumsDeleted.size()]));
        }
    }

    /**
     * Sync addition or modification of album to CMS service
     *
     * @param cmsManager CMS Client
     * @param albumList list of albums to be processed
     */
    private void paginateAdd(@NonNull final CMSClient cmsManager, @NonNull final List <Album> albumList) {
        // Number of items to process per page.
        final int PER_PASS_LIMIT = 10;
        int counter = 0;
        // Counts consecutive failures of the current page; a success resets it.
        int delay = 0;
        while (counter < albumList.size()) {
            // end is exclusive: 23 albums give pages [0,10), [10,20) and [20,23).
            final int end = Math.min(counter + PER_PASS_LIMIT, albumList.size());
            final boolean isServerSideRequestSucceeded = cmsManager.addAlbums(true, convertAlbumListtoArray(albumList, counter, end));
            if (isServerSideRequestSucceeded) {
                // Counter is only incremented if the synchronous portion of the operation
                // is successful.
                delay = 0;
                counter = end;
            } else {
                delay++;
                if (delay > MAX_PAGE_RETRIES) {
                    Log.d(TAG, "Skipping albums " + counter + " to " + end + " after repeated failures");
                    delay = 0;
                    counter = end;
                }
            }
            // This employs exponential back off (the random element reduces synchronization)
            // of repeated error retries to manage load.
            final long timeToSleep = (long) (Math.random() * Math.pow(2D, delay) * BETWEEN_PAGES_SLEEP_TIME);
            // The sleep is random in [0, 2^delay * 500) ms: below 500 ms after a success, below
            // 4000 ms after three failures in a row. It also runs after the last page.
            Log.d(TAG, "Sleeping for " + timeToSleep + " ms. Synced Albums: " + counter + " / " + albumList.size());
            SystemClock.sleep(timeToSleep);
        }
    }

    /**
     * Helper method to form the array of albums between start and end
     *
     * @param albumList list of albums to be processed
     */
    @NonNull
    private static Album[] convertAlbumListtoArray(@NonNull final List <Album> albumList, final int start, final int end) {
        int counter = 0;
        final int size = Math.min(end - start, albumList.size());
        final Album[] resultList = new Album[size];
        // Copies albumList[start, end); callers keep end within the list.
        for (int i = start; i < end; i++) {
            resultList[counter++] = albumList.get(i);
        }
        return resultList;
    }

    /**
     * Converts the Set of ObjectID to List of Albums
     *
     * @param albumIdSet Set of ObjectIds to be processed
     * @param dataSource the datasource of the album.
     * @return the list of albums from the Set of ObjectIds
     */
    private static List <Album> convertObjectIDToAlbumList (@NonNull final Set <ObjectID> albumIdSet, final DataSource dataSource ) {
        final List <Album> albumList = new ArrayList<Album>(albumIdSet.size());
        final MetadataDB db = GlobalScope.getInstance().createMetadataDB(dataSource);
        final Set<ObjectID> albumIdSetCopy = new HashSet<ObjectID>(albumIdSet);
        // Ids with no album in the database are skipped, so the list can be shorter than the set.
        // Its order follows the set's iteration.
        for (ObjectID id : albumIdSetCopy) {
            final Album album = db.getAlbum(id);
            if (album!= null) {
                albumList.add(db.getAlbum(id));
            }
        }
        return albumList;
    }

    /**
     * Process the album changes
     *
     * @param changeList the list of changes occurred in the db
     */
    @Override
    public void onAlbumsChange(final ChangeList changeList) {
        switch (changeList.getDataSource()) {
            case CLOUD:
                CMSSync.getInstance().syncCloudAlbums(changeList);
                break;
            case LOCAL:
                CMSSync.getInstance().syncLocalAlbums(changeList);
                break;
            // Changes from other data sources are not sent.
            default:
                // do nothing
                break;
        }
    }

    @Override
    protected void finalize() {
        executor.shutdown();
    }

}
