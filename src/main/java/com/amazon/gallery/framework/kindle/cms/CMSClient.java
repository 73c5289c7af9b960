/*
 * Turns gallery albums and built-in containers into CMSQueueItem records (title, sortable name,
 * item count, full and thumbnail image files, MLT items) and hands them to the CMSRequestHandler
 * queue as CallBackQueueRequest actions. Most public entry points only submit work to a
 * single-thread executor, so requests are built one at a time, in the order they were submitted.
 * The constructor, initWithContextAndCMSDB and the setters must all have run before any other
 * method, because those methods read the DAOs, image store, tracker, handler and executor without
 * null checks. Account callbacks swap the current user and reset the database and image store.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.content.Context;
import android.net.Uri;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.thread.NamedThreadFactory;
import com.amazon.gallery.framework.data.account.AccountChangeListener;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.kindle.auth.AuthenticationManager;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.kindle.cms.api.SortableName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CMSClient implements AccountChangeListener {

    static final String TAG = CMSClient.class.getName();

    public static final Uri GALLERY_TATE_CMS_URI = Uri.parse("com.amazon.photos");
    public static final Uri GALLERY_TATE_CMS_LEGACY_URI_CLOUD = Uri.parse("com.amazon.photos.cloud");
    public static final Uri GALLERY_TATE_CMS_LEGACY_URI_LOCAL = Uri.parse("com.amazon.photos.local");

    /**
     * Unit for the delay in checkRecentAlbumsCountAndPreloadWithAlbums, so its 10 means ten
     * seconds.
     */
    private static final TimeUnit DELAY_TIME_UNIT = TimeUnit.SECONDS;

    private AuthenticationManager authenticationManager;
    private Context context;

    protected CMSDB db;
    /**
     * One worker thread, so submitted tasks never overlap and run in submission order.
     */
    protected ScheduledExecutorService cmsService;
    protected CMSRequestHandler cmsRequestHandler;
    /**
     * Account id, or "-" when there is none; createRequest looks the id up afresh instead of
     * reading this field.
     */
    protected String currentUser;

    protected TagDao tagDao;
    protected MediaItemDao mediaItemDao;

    protected CMSImageStore cmsImageStore;
    private MLTItemTracker mltItemTracker;
    /**
     * Language code only (for example "en"), used as the locale of every SortableName built here.
     */
    private String locale;

    /**
     * Stores only the authentication manager; everything else arrives later through
     * initWithContextAndCMSDB and the setters.
     */
    public CMSClient(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /**
     * Must run before any asynchronous method, since it creates the executor they submit to; the
     * user id is read here, so the authentication manager must already answer.
     */
    public final void initWithContextAndCMSDB(Context context, CMSDB db) {

        this.context = context;
        this.currentUser = getCurrentUserId();
        this.db = db;
        this.locale = context.getResources().getConfiguration().locale.getLanguage();

        cmsService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
                CMSClient.class.getSimpleName()));
    }

    /**
     * Counts every media item tagged with the album; returns 0 for a null id or an id with no tag,
     * so an unknown album reports size 0.
     */
    public final int getAlbumSize(ObjectID albumID) {
        if (albumID != null) {
            Tag tag = tagDao.getTagById(albumID);
            if (tag != null) {
                return mediaItemDao.getItemsByTag(tag).getMediaItems().size();
            }
        }
        return 0;
    }

    /**
     * Builds a fresh item stamped with the current time; the sortable name is set only when name
     * is non-null, with the upper-cased name as its second argument, and the size comes from
     * parsing the CMS album id back into an ObjectID.
     */
    public final CMSQueueItem getCMSQueueItem(CMSObjectID cmsAlbumID, String name) {
        CMSQueueItem cmsQueueItem = new CMSQueueItem();
        cmsQueueItem.albumID = cmsAlbumID;
        if (name != null) {
            cmsQueueItem.sortableName = new SortableName(name, name.toUpperCase(), locale);
        }
        cmsQueueItem.lastModifiedDate = new Date();
        cmsQueueItem.albumSize = getAlbumSize(ObjectID.parseString(cmsAlbumID.albumId));
        return cmsQueueItem;
    }

    /**
     * Synchronized, like addAlbums, so the two never build requests at the same time; the item
     * carries no images, only the id, size and date for a THUMBNAIL_UPDATED action.
     */
    public final synchronized void doUpdateThumbnail(final CMSObjectID cmsAlbumID) {

        CMSQueueItem queueItem = getCMSQueueItem(cmsAlbumID, null);
        // For an album already in the recent list, the stored date replaces "now", so a thumbnail
        // refresh leaves its recorded time unchanged.
        if (cmsRequestHandler.isAlbumInRecentAlbumsList(queueItem.albumID)) {
            // The lookup is capped at the carousel's maximum; an album past that cap is missing
            // from the map and keeps the current time.
            Map<CMSObjectID, Date> albumMap = db
                    .getAlbumsInRecentAlbumsTable(cmsRequestHandler.getMaxAlbumsInCarousel());
            if (albumMap.containsKey(queueItem.albumID)) {
                queueItem.lastModifiedDate = albumMap.get(queueItem.albumID);
            }
        }

        List<CMSQueueItem> items = new ArrayList<CMSQueueItem>();
        items.add(queueItem);
        CallBackQueueRequest request = new CallBackQueueRequest(items, false, Action.THUMBNAIL_UPDATED, currentUser);
        cmsRequestHandler.addToQueue(request);
    }

    /**
     * Does nothing when the container is the current carousel album; otherwise the item is built
     * on the executor.
     */
    public final void addContainerCallBackQueueRequest(final CMSContainer container) {

        if (!isAlbumInCarousel(container.cmsObjectID.albumId)) {
            cmsService.submit(new Runnable() {
                @Override
                public void run() {
                    final String title = getContainerTitle(container);
                    final CMSQueueItem queueItem = getCMSQueueItem(container.getCMSObjectId(), title);

                    final MediaItem coverMediaItem = getContainerCoverMediaItem(container);
                    // A container with no cover item (nothing matching) is neither queued nor
                    // added to the recent-albums table.
                    if (coverMediaItem != null) {
                        // The image files and MLT items are not made here; they are filled in only
                        // when something calls the fetcher's run.
                        queueItem.imageFetcher = new CMSQueueItem.ImageFetcher() {
                            @Override
                            public void run() {
                                queueItem.fullImage = getFullImage(false, container.getCMSObjectId(),
                                        coverMediaItem.getObjectId(), title, true);
                                queueItem.thumbNail = getThumbImage(false, container.getCMSObjectId(),
                                        coverMediaItem.getObjectId());
                                queueItem.mltItems = mltItemTracker.getMLTItems(container.containerId, true);

                            }
                        };

                        addItemToQueue(queueItem);
                        db.addAlbumToRecentAlbumsTable(queueItem.albumID);
                    }
                }
            });
        }
    }

    /**
     * Videos and property containers pick their cover from items sorted newest-modified first; a
     * container with a null property uses all items in their default order.
     */
    public final MediaItem getContainerCoverMediaItem(CMSContainer container) {
        if (container == CMSContainer.VIDEOS) {
            return mediaItemDao.getItemsByMediaType(
                    MediaType.VIDEO, new SortOrder("date_modified", SortOrder.Order.DESC)).getCoverMediaItem();
        } else {
            if (container.property == null) {
                return mediaItemDao.getAllItems().getCoverMediaItem();
            } else {
                return mediaItemDao.getItemsByProperty(
                        container.property, new SortOrder("date_modified", SortOrder.Order.DESC)).getCoverMediaItem();
            }
        }
    }

    public final String getContainerTitle(CMSContainer container) {
        return context.getString(container.titleId);
    }

    /**
     * Both requests share the same one-item list and are enqueued in this order: carousel first,
     * then ADD_ALBUMS.
     */
    protected final void addItemToQueue(CMSQueueItem queueItem) {
        List<CMSQueueItem> queueItems = new ArrayList<CMSQueueItem>(1);
        queueItems.add(queueItem);

        cmsRequestHandler.addToQueue(createRequest(queueItems, Action.ADD_ALBUM_TO_CAROUSEL));
        cmsRequestHandler.addToQueue(createRequest(queueItems, Action.ADD_ALBUMS));
    }

    private CallBackQueueRequest createRequest(List<CMSQueueItem> queueItems, Action action) {
        return new CallBackQueueRequest(queueItems, false, action, getCurrentUserId());
    }

    /**
     * Returns true only when every tag is either the root or produced an item without throwing;
     * only then is one ADD_ALBUMS request with all items enqueued. Example: three tags, one root,
     * two built gives 2 + 1 == 3, true; if one throws, 1 + 1 != 3, so false and nothing is queued.
     * An empty array gives 0 == 0 and enqueues an empty request.
     */
    protected final synchronized boolean addAlbums(boolean isOnTatePlayer, boolean isRegenerate, boolean isDoUserAction,
                                                   Tag... albumCollections) {

        List<CMSQueueItem> queueItems = new ArrayList<CMSQueueItem>();
        long startTime = System.currentTimeMillis();

        int rootAlbumCount = 0;
        for (Tag albumId : albumCollections) {
            // The tag is reloaded from the DAO, so the label and custom cover come from the
            // database rather than the passed instance.
            Tag album = tagDao.getTagById(albumId.getObjectId());
            if (album.getObjectId().equals(ObjectID.getRoot())) {
                //don't send null images for root albums
                rootAlbumCount++;
            } else {
                String albumTitle = album.getLabel();
                CMSQueueItem queueItem = getCMSQueueItem(CMSObjectID.getCMSItemID(album.getObjectId()), albumTitle);
                final boolean isAlbumInRecents = cmsRequestHandler.isAlbumInRecentAlbumsList(queueItem.albumID);

                // A background update keeps the album's stored recent date; a user action keeps
                // "now" from getCMSQueueItem.
                if (!isDoUserAction && isAlbumInRecents) {
                    //keep the recently added time of an existing album when doing a background update
                    Map<CMSObjectID, Date> albumMap =
                            db.getAlbumsInRecentAlbumsTable(cmsRequestHandler.getMaxAlbumsInCarousel());

                    if (albumMap.containsKey(queueItem.albumID)) {
                        queueItem.lastModifiedDate = albumMap.get(queueItem.albumID);
                    }
                }

                // Off the player, images and MLT items are always cached; on it, only albums
                // already in the recent list are cached.
                boolean storeCache = isAlbumInRecents || !isOnTatePlayer;
                try {
                    // Any exception from the image or MLT calls drops this album only after
                    // logging, which then makes the count check below fail.
                    queueItem.fullImage = getFullImage(isRegenerate,
                            queueItem.albumID,
                            album.getCustomCoverId(),
                            albumTitle,
                            storeCache);
                    queueItem.thumbNail = getThumbImage(isRegenerate, queueItem.albumID, album.getCustomCoverId());
                    queueItem.mltItems = mltItemTracker.getMLTItems(album.getObjectId(), storeCache);
                    queueItems.add(queueItem);
                } catch (Exception e) {
                    GLogger.wx(TAG, "Failed to addAlbum to CMS", e);
                }
            }
        }

        if (queueItems.size() + rootAlbumCount == albumCollections.length) {
            CallBackQueueRequest request =
                    new CallBackQueueRequest(queueItems, false, Action.ADD_ALBUMS, currentUser);
            cmsRequestHandler.addToQueue(request);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes this client to the image store and moves isRegenerate to the last argument.
     */
    public final File getFullImage(boolean isRegenerate, CMSObjectID cmsAlbumId,
                                ObjectID earliestid, String title, boolean isCache) {
        return cmsImageStore.getFullImage(cmsAlbumId, earliestid, title, this, isCache, isRegenerate);
    }

    public final File getThumbImage(boolean isRegenerate, CMSObjectID cmsAlbumID, ObjectID earliestid) {
        // Unlike the full image, the thumbnail call has no cache flag and passes null as its first
        // argument.
        return cmsImageStore.getThumbImage(null, cmsAlbumID, earliestid, this, isRegenerate);
    }

    /**
     * Runs the cache rebuild on the executor, after any work already queued there.
     */
    public final void initCMSServerCaches() {

        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                cmsRequestHandler.rebuildCache(db);
            }
        });
    }

    public final void checkRecentAlbumsCountAndPreloadWithAlbums() {
        cmsService.schedule(new Runnable() {
            @Override
            public void run() {
                mltItemTracker.checkRecentAlbumsCountAndPreloadWithAlbums();
            }
        }, 10, DELAY_TIME_UNIT);
    }

    /**
     * Moves doUpdateThumbnail onto the executor so the caller never blocks on its database reads.
     */
    public final void notifyThumbnailUpdated(final CMSObjectID cmsAlbumID) {
        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                doUpdateThumbnail(cmsAlbumID);
            }
        });
    }

    /**
     * The tag is read on the calling thread; a missing album is logged and nothing is queued. The
     * update runs as a player-side background update: no regeneration, recent date kept.
     */
    public final void updateCarouselItem(final ObjectID albumId) {
        final Tag album = tagDao.getTagById(albumId);
        if (album == null) {
            GLogger.w(TAG, "Db returned null for album Id " + albumId + ". Ignoring updating to carousel");
        } else {
            cmsService.submit(new Runnable() {
                public void run() {
                    addAlbums(true, false, false, album);
                }
            });
        }
    }

    /**
     * Treated as a user action on the player, so each album gets the current time and caches only
     * if already recent.
     */
    public final void addAlbumsAsync(final boolean doRegenerateImages, final Tag... albums) {
        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                addAlbums(true, doRegenerateImages, true, albums);
            }
        });
    }

    /**
     * An empty id array queues nothing. Each removal item carries only its id plus, when a
     * carousel album exists, that album's MLT items; any exception abandons the whole request, but
     * images and recent-table rows already removed for earlier ids stay removed.
     */
    public final void removeAlbums(final boolean shouldDeleteCMSImages, final ObjectID... albumIds) {

        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                if (albumIds.length > 0) {
                    try {
                        List<CMSQueueItem> queueItemList = new ArrayList<CMSQueueItem>();
                        for (ObjectID albumId : albumIds) {
                            CMSQueueItem cmsQueueItem = new CMSQueueItem();
                            cmsQueueItem.albumID = CMSObjectID.getCMSItemID(albumId);
                            queueItemList.add(cmsQueueItem);
                            if (shouldDeleteCMSImages) {
                                cmsImageStore.removeCMSImages(albumId);
                            }

                            db.deleteAlbumInRecentAlbumsTable(albumId.toString());

                            String carouselAlbumId = cmsRequestHandler.getCarouselAlbumId();
                            if (carouselAlbumId != null) {
                                cmsQueueItem.mltItems = mltItemTracker.getMLTItems(
                                        ObjectID.parseString(carouselAlbumId), true);
                            }
                        }
                        CallBackQueueRequest request =
                                new CallBackQueueRequest(queueItemList, false, Action.REMOVE_ALBUM, currentUser);
                        cmsRequestHandler.addToQueue(request);
                    } catch (Exception e) {
                        GLogger.e(TAG, "Failed to remove Album on albumList %s due to %s", Arrays.toString(albumIds), e);
                    }
                }
            }
        });
    }

    /**
     * False when there is no carousel album; otherwise compares against the string form of the id.
     */
    private boolean isAlbumInCarousel(String albumId) {
        return cmsRequestHandler.getCarouselAlbumId() != null &&
                cmsRequestHandler.getCarouselAlbumId().equals(albumId);
    }

    /**
     * Skips the root album and the album already in the carousel. The carousel request is enqueued
     * before addAlbums runs, and the album goes into the recent table even when addAlbums fails,
     * which is only logged.
     */
    public final void addToCarousel(final ObjectID albumId, final int albumSize, final boolean regenerateImage) {

        if (!albumId.equals(ObjectID.getRoot()) && !isAlbumInCarousel(albumId.toString())) {
            cmsService.submit(new Runnable() {
                @Override
                public void run() {
                    //This needs to be a list for the call back queue request
                    List<CMSQueueItem> data = new ArrayList<CMSQueueItem>();
                    CMSQueueItem cmsQueueItem = new CMSQueueItem();
                    cmsQueueItem.albumID = CMSObjectID.getCMSItemID(albumId);
                    cmsQueueItem.albumSize = albumSize;
                    data.add(cmsQueueItem);
                    Tag album = tagDao.getTagById(albumId);

                    if (album == null) {
                        GLogger.w(TAG, "Db returned null for album Id " + albumId + ". Ignoring AddToCarousel");
                    } else {
                        CallBackQueueRequest request = new CallBackQueueRequest(data, false,
                                Action.ADD_ALBUM_TO_CAROUSEL, currentUser);
                        cmsRequestHandler.addToQueue(request);

                        // isOnTatePlayer is false here, so the album's images and MLT items are
                        // always cached.
                        boolean albumAdded = addAlbums(false, regenerateImage, true, album);
                        db.addAlbumToRecentAlbumsTable(cmsQueueItem.albumID);

                        if (!albumAdded) {
                            GLogger.w(TAG, "Adding Album ID %s to Carousel Failed as addAlbums Operation failed",
                                    albumId);
                        }
                    }
                }
            });
        }
    }

    public final boolean checkIfAlbumIsFavorite(ObjectID albumId) {
        return cmsRequestHandler.isAlbumFavorite(CMSObjectID.getCMSItemID(albumId));
    }

    /**
     * The album is added with regenerated images first; FAVORITE_ALBUM is queued only if that
     * succeeded, so it always follows its ADD_ALBUMS request.
     */
    public final void addToFavourite(final ObjectID albumId) {

        final Action action = Action.FAVORITE_ALBUM;
        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                Tag album = tagDao.getTagById(albumId);
                if (album == null) {
                    GLogger.e(TAG, "Db returned null for album Id " + albumId + ". Ignoring " + action.name());
                } else {
                    boolean albumAdded = addAlbums(false, true, true, album);
                    if (albumAdded) {
                        List<CMSQueueItem> data = new ArrayList<CMSQueueItem>();
                        CMSQueueItem cmsQueueItem = new CMSQueueItem();
                        cmsQueueItem.albumID = CMSObjectID.getCMSItemID(albumId);

                        data.add(cmsQueueItem);
                        CallBackQueueRequest request = new CallBackQueueRequest(data, false, action, currentUser);
                        cmsRequestHandler.addToQueue(request);
                    } else {
                        GLogger.w(TAG, "%s failed as addAlbumsOperation failed for Album Id %s", action.name(), albumId);
                    }
                }
            }
        });
    }

    /**
     * Refreshes the user before resetting the database, then rebuilds the server caches on the
     * executor.
     */
    @Override
    public final void onAccountRegistered() {
        GLogger.i(TAG, "Account Registered");
        currentUser = getCurrentUserId();
        db.onAccountChanged(currentUser);
        initCMSServerCaches();
    }

    /**
     * Runs on the calling thread: a sync CLEANUP request with no items and user "-" is queued
     * before the database switches user and the image store is cleaned.
     */
    @Override
    public final void onAccountDeregistered() {
        GLogger.i(TAG, "Account Deregistered");
        currentUser = getCurrentUserId();
        CallBackQueueRequest request = new CallBackQueueRequest(Collections.<CMSQueueItem>emptyList(), true,
                Action.CLEANUP, "-");
        cmsRequestHandler.addToQueue(request);
        db.onAccountChanged(currentUser);
        cmsImageStore.cleanUp();
    }

    /**
     * A missing account becomes "-", the same user the CLEANUP request uses.
     */
    private String getCurrentUserId() {
        String currentUser = authenticationManager.getAccountId();
        if (currentUser == null) {
            currentUser = "-";
        }
        return currentUser;
    }

    /**
     * shutdown still runs tasks already submitted but accepts no new ones.
     */
    @Override
    protected void finalize() {
        cmsService.shutdown();
    }

    public final void setTagDao(TagDao tagDao) {
        this.tagDao = tagDao;
    }

    public final void setCMSImageStore(CMSImageStore cmsImageStore) {
        this.cmsImageStore = cmsImageStore;
    }

    public final void setMLTItemTracker(MLTItemTracker mltItemTracker) {
        this.mltItemTracker = mltItemTracker;
    }

    public final void setCMSConnectionCallBack(CMSRequestHandler requestHandler) {
        this.cmsRequestHandler = requestHandler;
    }

    public final void setMediaItemDao(MediaItemDao mediaItemDao) {
        this.mediaItemDao = mediaItemDao;
    }

    /**
     * Kind of work a CallBackQueueRequest asks the request handler to perform.
     */
    enum Action {
        INIT_CACHE,
        ADD_ALBUMS,
        REMOVE_ALBUM,
        ADD_ALBUM_TO_CAROUSEL,
        FAVORITE_ALBUM,
        UNFAVORITE_ALBUM,
        CLEANUP,
        THUMBNAIL_UPDATED
    }

    /**
     * Request handed to the CMS request handler queue.
     */
    static final class CallBackQueueRequest {

        final String user;
        final Action action;
        final List<CMSQueueItem> items;
        final boolean isSyncOperation;

        /**
         * @param items           queue items the action applies to
         * @param isSyncOperation whether the request is a sync operation
         * @param action          action to perform
         * @param user            user the request belongs to
         */
        public CallBackQueueRequest(List<CMSQueueItem> items, boolean isSyncOperation, Action action, String user) {
            this.items = items;
            this.isSyncOperation = isSyncOperation;
            this.action = action;
            this.user = user;
        }

        /**
         * Prints only the action, leaving out the user and items.
         */
        @Override
        public String toString() {
            return action.toString();
        }

    }

    /**
     * Mutable holder filled step by step; removal, carousel and favorite items set only the id
     * (and size or MLT items), while album items also get a name, date and images.
     */
    static final class CMSQueueItem {

        public Date lastModifiedDate;
        public SortableName sortableName;
        public File fullImage;
        public File thumbNail;
        public CMSObjectID albumID;
        /**
         * Starts as an empty immutable set, so items that never look up MLT items carry none
         * rather than null.
         */
        public Set<MLTItem> mltItems = Collections.emptySet();
        /**
         * Set only for container items, whose images are produced later.
         */
        public ImageFetcher imageFetcher = null;
        public int albumSize;

        /**
         * Deferred step that fills the enclosing item's images and MLT items when run.
         */
        interface ImageFetcher {
            void run();
        }

        @Override
        public String toString() {
            return albumID + " " + thumbNail + " " + fullImage + "\n" + mltItems;
        }
    }
}
