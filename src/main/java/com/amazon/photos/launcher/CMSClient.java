/*
 * Turns photo albums into requests for the CMS callback queue. Most public methods submit a task
 * to a single-thread executor, so tasks run one at a time in submission order; each task builds
 * CMSQueueItems, adds images from CMSImageFactory when an album is being added, wraps the items in
 * a CallBackQueueRequest and hands it to the CMSConnectionCallBack singleton. The CMSDB, the image
 * factory and currentUser are shared by the caller thread and the executor thread. The constructor
 * must run before the other instance methods, because it initializes CMSConnectionCallBack, which
 * every other method reaches through getInstance().
 */
package com.amazon.photos.launcher;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.kindle.cms.api.SortableName;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.metadata.AlbumImpl;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Keeps a per-account CMSDB and image factory, and routes album changes for that account to the
 * CMS queue.
 */
public class CMSClient {
    private static final String TAG = "CMSClient";

    public static final Uri CLOUD_CMS_URI = Uri.parse("com.amazon.photos.cloud");
    public static final Uri LOCAL_CMS_URI = Uri.parse("com.amazon.photos.local");

    private final Context context;
    private final CMSDB db;
    private final CMSImageFactory imageFactory;
    private final ExecutorService cmsService;
    /**
     * onAccountChanged reassigns this field; each request copies the value current when the
     * request is built.
     */
    private String currentUser;

    public CMSClient(@NonNull Context context) {
        this.context = context;
        // The user id is read before the CMSDB is created because the database is opened for that
        // user.
        currentUser = getCurrentUserId();
        db = new CMSDB(context, currentUser);
        imageFactory = new CMSImageFactory(context, db);
        cmsService = Executors.newSingleThreadExecutor();
        // initialize must precede getInstance, which this constructor and every later call rely
        // on.
        CMSConnectionCallBack.initialize(context);
        CMSConnectionCallBack.getInstance().rebuildCache(db);
    }

    /**
     * Returns true only when every passed album produced an item, and only then queues one
     * ADD_ALBUMS request holding all of them. With three albums of which one is root, two items
     * are built, 2 != 3, nothing is queued and false is returned. An empty array gives 0 == 0, so
     * a request with no items and a CLOUD data source is queued and true is returned. The method
     * is synchronized because the executor tasks and direct callers can reach it at the same time.
     */
    public synchronized boolean addAlbums(boolean skipCarouselContent, @NonNull Album... albumList) {
        List<CMSQueueItem> processList = new ArrayList<>();
        Photo albumCoverPhoto;
        boolean actualImages;
        boolean success = false;
        DataSource dataSource;

        // The queued request carries the data source of the last non-root album, so albums from
        // mixed sources are all sent under that one source.
        dataSource = DataSource.CLOUD; //overwritten by the data source of each non-root album
        long startTime = System.currentTimeMillis();
        for (Album album : albumList) {
            if (album.getId().equals(ObjectID.getRoot())) {
                Log.d(TAG, "Album object passed to CMS was root album. Skipping Album");
            } else {
                dataSource = album.getDataSource();
                if ((albumCoverPhoto = getCMSCoverPhoto(album)) != null) {
                    Log.d(TAG, "Adding " + album.getName() + " to CMS");
                    CMSQueueItem cmsQueueItem = new CMSQueueItem();
                    cmsQueueItem.albumID = CMSObjectID.getCMSItemID(dataSource, album.getId());
                    String name = album.getDisplayName();
                    cmsQueueItem.sortableName = new SortableName(name, name.toUpperCase());
                    cmsQueueItem.lastModifiedDate = new Date();
                    // Carousel membership is read from the callback's cache, keyed by the combined
                    // data-source and album id.
                    boolean isAlbumInCarousel = CMSConnectionCallBack.getInstance().isAlbumInCarousel(cmsQueueItem.albumID);
                    // Full images are built for carousel albums, and for all albums when
                    // skipCarouselContent is false.
                    actualImages = (isAlbumInCarousel || !skipCarouselContent);
                    try {
                        cmsQueueItem.thumbNail = imageFactory.getThumbnail(album.getId(), albumCoverPhoto);
                        cmsQueueItem.fullImage = imageFactory.getHeroImage(album.getId(), albumCoverPhoto,
                        		album.getDisplayName(), actualImages);
                        cmsQueueItem.similarItems = imageFactory.getSimilarImages(album.getId(), actualImages);
                    } catch (CMSImageFactory.CMSImageLoadingException e) {
                        // Don't add to CMS Album if any of the Image Load fails
                        Log.wx(TAG,"Failed to addAlbum to CMS", e);
                        // No item is added for this album, so the count check below fails and the
                        // whole batch is dropped.
                        continue;
                    }
                    // The album is closed only after all three images are built from it.
                    album.close();
                    processList.add(cmsQueueItem);
                }
            }
        }

        Log.d(TAG, "Took %d ms for syncing %d | Success: %d", System.currentTimeMillis() - startTime, albumList.length, processList.size());
        if (processList.size() == albumList.length) {
            CallBackQueueRequest item = new CallBackQueueRequest(processList, false, Action.ADD_ALBUMS, dataSource, currentUser);
            CMSConnectionCallBack.getInstance().addToQueue(item);
            // Recomputes the condition that was just tested, so success is true on this path.
            success = processList.size() == albumList.length;
        }
        return success;
    }

    /**
     * @param albumList the list of Albums to be added
     *
     * Adds the Albums to CMS on the background executor.
     */
    public void addAlbums(@NonNull Album... albumList) {
        // Returns at once and discards the boolean result; carousel content is skipped unless the
        // album is already in the carousel.
        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                addAlbums(true, albumList);
            }
        });
    }
    /**
     * @param dataSource the datasource of the listed Albums
     * @param albumList the list of Albums to be cleaned up
     *
     * Calling this method queues the removal of the Items from CMS and deletes their CMS images
     */
    public void removeAlbums(@NonNull DataSource dataSource, @NonNull ObjectID... albumList) {
        // An empty list does nothing. The items carry only albumID, and each album's CMS images
        // are deleted before the single REMOVE_ALBUM request is queued. An exception from any
        // deletion skips the request for the whole list and is only logged.
        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                if (albumList.length > 0) {
                    try {
                        List<CMSQueueItem> processList = new ArrayList<>();
                        for (ObjectID objectID : albumList) {
                            CMSQueueItem cmsQueueItem = new CMSQueueItem();
                            cmsQueueItem.albumID = CMSObjectID.getCMSItemID(dataSource, objectID);
                            processList.add(cmsQueueItem);
                            imageFactory.deleteCMSImages(objectID.toString());
                        }
                        CallBackQueueRequest item = new CallBackQueueRequest(processList, false, Action.REMOVE_ALBUM, dataSource, currentUser);
                        CMSConnectionCallBack.getInstance().addToQueue(item);
                    } catch (Exception e) {
                        Log.e(TAG,"Failed to remove Album on albumList %s due to %s", Arrays.toString(albumList), e);
                    }
                }
            }
        });
    }

    /**
     * Favourite and carousel state are read from the old album's id on the caller thread. The
     * tasks submitted here (favourite, carousel, add new, remove old) then run in that order on
     * the executor. The carousel table row is replaced synchronously, before any of those tasks
     * runs.
     */
    public void replaceAlbum(@NonNull Album oldAlbum, @NonNull Album newAlbum) {
        CMSConnectionCallBack callback = CMSConnectionCallBack.getInstance();
        CMSObjectID oldStoredAlbumID = CMSObjectID.getCMSItemID(oldAlbum.getDataSource(), oldAlbum.getId());
        CMSObjectID newStoredAlbumID = CMSObjectID.getCMSItemID(newAlbum.getDataSource(), newAlbum.getId());
        if (callback.isAlbumFavorite(oldStoredAlbumID)) {
            addToFavourite(newAlbum.getId(), newAlbum.getDataSource());
        }
        if (callback.isAlbumInCarousel(oldStoredAlbumID)) {
            addToCarousel(newAlbum.getId(), newAlbum.getDataSource());
        }
        db.replaceAlbumInCarouselTable(oldStoredAlbumID, newStoredAlbumID);
        addAlbums(newAlbum);
        removeAlbums(oldAlbum.getDataSource(), oldAlbum.getId());
    }

    public static void cleanUp() {
        // The only sync request built here; it uses an empty item list, the CLOUD source and "-",
        // the same placeholder user used when no account is signed in.
        CallBackQueueRequest item = new CallBackQueueRequest(Collections.emptyList(), true, Action.CLEANUP, DataSource.CLOUD, "-");
        CMSConnectionCallBack.getInstance().addToQueue(item);
    }

    /**
     * The root album is ignored. ADD_ALBUM_TO_CAROUSEL is queued and the carousel table updated
     * before the album is added, so both happen even when addAlbums then fails; a missing album
     * leaves both untouched.
     */
    public void addToCarousel(@NonNull ObjectID objectID, @NonNull DataSource dataSource) {
        if (!objectID.equals(ObjectID.getRoot())) {
            cmsService.submit(new Runnable() {
                @Override
                public void run() {
                    List<CMSQueueItem> processList = new ArrayList<>();
                    CMSQueueItem cmsQueueItem = new CMSQueueItem();
                    cmsQueueItem.albumID = CMSObjectID.getCMSItemID(dataSource, objectID);
                    processList.add(cmsQueueItem);
                    Album album = GlobalScope.getInstance().createMetadataDB(dataSource).getAlbum(objectID);
                    if (album == null) {
                        Log.w(TAG,"Db returned null for album Id " + objectID + ". Ignoring AddToCarousel");
                    } else {
                        CallBackQueueRequest item = new CallBackQueueRequest(processList, false, Action.ADD_ALBUM_TO_CAROUSEL, dataSource, currentUser);
                        CMSConnectionCallBack.getInstance().addToQueue(item);
                        db.addAlbumToCarouselTable(cmsQueueItem.albumID);
                        // Passing false builds full images for this album whether or not the cache
                        // yet reports it as in the carousel.
                        boolean addAlbumSuccessful = addAlbums(false, album);
                        if (!addAlbumSuccessful) {
                            Log.w(TAG,"Adding Album ID %s to Carousel Failed as addAlbums Operation failed", objectID);
                        }
                    }
                }
            });
        }
    }

    /**
     * Answers from the callback's cache on the caller thread, without using the executor.
     */
    public static boolean checkIfAlbumIsFavorite(@NonNull ObjectID objectID, @NonNull DataSource dataSource) {
        return CMSConnectionCallBack.getInstance().isAlbumFavorite(CMSObjectID.getCMSItemID(dataSource, objectID));
    }

    public void addToFavourite(@NonNull ObjectID objectID, @NonNull DataSource dataSource) {
        performFavoriteAction(Action.FAVORITE_ALBUM, objectID, dataSource);
    }

    public void removeFavorite(@NonNull ObjectID objectID, @NonNull DataSource dataSource) {
        performFavoriteAction(Action.UNFAVORITE_ALBUM, objectID, dataSource);
    }

    /**
     * The album is first re-added with carousel content skipped. The favourite or unfavourite
     * request is queued only when that add succeeded, so the queue holds ADD_ALBUMS before the
     * favourite action.
     */
    private void performFavoriteAction(Action action, @NonNull ObjectID objectID,
                                       @NonNull DataSource dataSource) {
        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                Album album = GlobalScope.getInstance().createMetadataDB(dataSource).getAlbum(objectID);
                if (album == null) {
                    Log.e(TAG,"Db returned null for album Id " + objectID + ". Ignoring " + action.name());
                } else {
                    boolean addAlbumsOperation = addAlbums(true, album);
                    if (addAlbumsOperation) {
                        List<CMSQueueItem> processList = new ArrayList<>();
                        CMSQueueItem cmsQueueItem = new CMSQueueItem();
                        cmsQueueItem.albumID = CMSObjectID.getCMSItemID(dataSource, objectID);
                        processList.add(cmsQueueItem);
                        CallBackQueueRequest item = new CallBackQueueRequest(processList, false, action, dataSource, currentUser);
                        CMSConnectionCallBack.getInstance().addToQueue(item);
                    } else {
                        Log.w(TAG,"%s failed as addAlbumsOperation failed for Album Id %s", action.name(), objectID);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller thread. The user id is updated first so later requests carry the new
     * account. The queued cleanup precedes the database switch, the cache rebuild from the
     * switched database and the resync of local albums.
     */
    public void onAccountChanged() {
        currentUser = getCurrentUserId();
        cleanUp();
        db.onAccountChanged(currentUser);
        CMSConnectionCallBack.getInstance().rebuildCache(db);
        CMSSync.getInstance().syncAllLocalAlbums();
    }

    /**
     * Get a cover photo for the album. Cloud albums without cover photos fetch them and wait for the result.
     * @param album a fully loaded album
     * @return null if unable to find a cover photo
     */
    @CheckForNull
    Photo getCMSCoverPhoto(Album album) {
        // Stays null when the album has no listed covers and is not a cloud album, or when the
        // fetch is interrupted, rejected or fails.
        Photo albumCoverPhoto = null;
        DataSource dataSource  = album.getDataSource();
        List<ObjectID> coverPhotos = album.getAlbumCoverPhotos();
        if (coverPhotos.isEmpty() && dataSource == DataSource.CLOUD) {
            try {
                // Requires the album to be an AlbumImpl; the cast throws ClassCastException
                // otherwise.
                Future<Map<ObjectID, List<Photo>>> coverPhotoMap = ((AlbumImpl)album).fetchCoverPhotos();
                // Blocks the calling thread, usually the executor thread, until the cover fetch
                // finishes, then takes the first photo listed for this album.
                albumCoverPhoto = coverPhotoMap.get().get(album.getId()).get(0);
            } catch (InterruptedException | RejectedExecutionException e) {
                // nop
            } catch (ExecutionException e) {
                Log.dx(TAG, "Failed to getCoverPhoto", e);
            }
        } else if (!coverPhotos.isEmpty()) {
            // Uses only the first listed cover photo, looked up in the metadata database for the
            // album's data source.
            ObjectID coverPhotoId = coverPhotos.get(0);
            albumCoverPhoto = GlobalScope.getInstance().createMetadataDB(dataSource).getPhoto(coverPhotoId);
        }
        return albumCoverPhoto;
    }

    private String getCurrentUserId() {
        AmazonAccountManager accountManager = new AmazonAccountManager(context);
        // Returns "-" when no session user exists, otherwise the identifier of the first session
        // account.
        List<Account> accounts = accountManager.getSessionUsers();

        if (accounts.isEmpty()) {
            return "-";
        } else {
            return accountManager.getAccountIdentifer(accounts.get(0));
        }
    }

    @Override
    protected void finalize() {
        // shutdown stops new submissions but lets tasks already submitted finish.
        cmsService.shutdown();
    }

    enum Action {
        INIT_CACHE,
        ADD_ALBUMS,
        REMOVE_ALBUM,
        ADD_ALBUM_TO_CAROUSEL,
        FAVORITE_ALBUM,
        UNFAVORITE_ALBUM,
        CLEANUP
    }

    /**
     * Request handed to CMSConnectionCallBack's queue; it keeps the item list reference it is
     * given.
     */
    static class CallBackQueueRequest {
        private final List<CMSQueueItem> items;
        /**
         * True only for the request built by cleanUp in this class.
         */
        private final boolean isSyncOperation;
        private final Action action;
        private final DataSource dataSource;
        private final String user;

        public CallBackQueueRequest(List<CMSQueueItem> items, boolean isSyncOperation, Action action, DataSource dataSource, String user) {
            this.items = items;
            this.isSyncOperation = isSyncOperation;
            this.action = action;
            this.dataSource = dataSource;
            this.user = user;
        }

        public boolean isSyncOperation() {
            return isSyncOperation;
        }

        public Action getAction() {
            return action;
        }

        public List<CMSQueueItem> getItems() {
            return items;
        }

        public DataSource getDataSource() {
            return dataSource;
        }

        public String getUser() {
            return user;
        }
    }

    @ParametersAreNonnullByDefault
    static class CMSQueueItem {
        public CMSObjectID albumID;
        public File thumbNail;
        public File fullImage;
        /**
         * Defaults to an empty set so items that never get similar images still hold a non-null
         * set.
         */
        public Set<SimilarItems.SimilarItem> similarItems = Collections.emptySet();
        public SortableName sortableName;
        public Date lastModifiedDate;

        @Override
        public String toString() {
            // Leaves out sortableName and lastModifiedDate.
            return albumID + " " + thumbNail + " " + fullImage + "\n" + similarItems;
        }
    }
}
