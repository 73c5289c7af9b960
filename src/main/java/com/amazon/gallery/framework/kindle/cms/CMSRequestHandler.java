/*
 * Pushes gallery albums to the CMS and keeps two in-memory sets that mirror it: the albums in the
 * carousel and the favorited albums. Callers queue CallBackQueueRequest objects through
 * addToQueue. A CMSRequestProcessor worker thread passes each request back to handleRequest along
 * with a connected CMSServer, and handleRequest turns the request's action into item updates,
 * carousel changes or favorite changes. The sets are filled by rebuildCache and the INIT_CACHE
 * request it queues, and are changed as requests run and as the CMS calls execute with notify
 * verbs. initWithContext must run before anything is queued, because the processor connects
 * through this object's api.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.kindle.cms.CMSClient.Action;
import com.amazon.gallery.framework.kindle.cms.CMSClient.CMSQueueItem;
import com.amazon.gallery.framework.kindle.cms.CMSClient.CallBackQueueRequest;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.kindle.cms.api.CMSServer;
import com.amazon.kindle.cms.api.CarouselEntry;
import com.amazon.kindle.cms.api.Callback;
import com.amazon.kindle.cms.api.CommunicationException;
import com.amazon.kindle.cms.api.ContentReader;
import com.amazon.kindle.cms.api.FavoriteEntry;
import com.amazon.kindle.cms.api.ItemSimilarities;
import com.amazon.kindle.cms.api.PhotoAlbumItem;
import com.amazon.kindle.cms.api.Thumbnail;
import com.amazon.kindle.cms.api.Update;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Pushes album, carousel and favorite changes to the CMS and handles the callbacks the CMS sends back.
 * Keeps an in-memory cache of the albums in the carousel and of the favorited albums.
 */
public class CMSRequestHandler implements Callback {

    static final String TAG = CMSRequestHandler.class.getName();

    protected CMSApi api;

    /**
     * Used only by execute, to start the activity for an item the CMS asks to open.
     */
    protected Context context;

    /**
     * Copy-on-write, so the worker thread can change it while other threads iterate it. It keeps
     * insertion order, which getCarouselAlbumId relies on.
     */
    protected final Set<CMSObjectID> carouselItems = new CopyOnWriteArraySet();

    /**
     * Written from the worker thread in handleRequest and from execute callbacks; the wrapper
     * synchronizes each single call.
     */
    final Set<CMSObjectID> itemsFavorited =
            Collections.synchronizedSet(new HashSet<CMSObjectID>());

    /**
     * Constructing the processor starts its worker thread, so each handler owns one such thread
     * from construction on.
     */
    private final CMSRequestProcessor cmsProcessor = new CMSRequestProcessor(this);

    /**
     * Registers for callbacks on the main URI and both legacy URIs, so execute receives verbs for
     * items under any of the three; handleRequest itself writes only under the main URI.
     */
    public final void initWithContext(Context context) {
        this.context = context;
        this.api = CMSApi.instance(context);

        /** We register for CMS callbacks from these URIs */
        this.api.registerCallback(CMSClient.GALLERY_TATE_CMS_URI, this);
        this.api.registerCallback(CMSClient.GALLERY_TATE_CMS_LEGACY_URI_CLOUD, this);
        this.api.registerCallback(CMSClient.GALLERY_TATE_CMS_LEGACY_URI_LOCAL, this);
    }

    /**
     * Returns as soon as the request is queued. The request runs later on the processor's thread,
     * so the caches may not reflect it yet when this returns.
     */
    public final void addToQueue(CallBackQueueRequest aRequest) {
        cmsProcessor.process(aRequest);
    }

    /**
     * Seeds the carousel cache from the database, at most getMaxAlbumsInCarousel entries. It then
     * queues an INIT_CACHE request with no items so the worker merges in what the CMS itself
     * reports.
     */
    public final synchronized void rebuildCache(CMSDB cmsDB) {
        // Clear the cache.
        carouselItems.clear();
        // Retrieve most recent albums.
        final Map<CMSObjectID, Date> recentAlbums = cmsDB.getAlbumsInRecentAlbumsTable(getMaxAlbumsInCarousel());
        GLogger.d(TAG, "Retrieved %s recent albums from the DB.", recentAlbums.size());
        carouselItems.addAll(recentAlbums.keySet());
        addToQueue(new CallBackQueueRequest(Collections.<CMSQueueItem> emptyList(), false, Action.INIT_CACHE, "-"));
    }

    public final boolean isAlbumFavorite(CMSObjectID cmsObjectId) {
        return itemsFavorited.contains(cmsObjectId);
    }

    public final boolean isAlbumInRecentAlbumsList(CMSObjectID cmsObjectId) {
        return carouselItems.contains(cmsObjectId);
    }

    /**
     * The carousel holds a single album: rebuildCache reads at most this many from the database,
     * and ADD_ALBUM_TO_CAROUSEL empties the carousel before adding one.
     */
    public static int getMaxAlbumsInCarousel() {
        return 1;
    }

    /**
     * Gets the first album in the in-memory cache. This should be the first album that a user sees in the carousel.
     */
    public final String getCarouselAlbumId() {
        // Returns the earliest-inserted album ID, or null when the set is empty.
        for(CMSObjectID id : carouselItems) {
            return id.albumId;
        }
        return null;
    }

    /**
     * Runs on the processor thread for each queued request. Sync requests are bracketed by
     * beginSync and endSync. Only ADD_ALBUMS and REMOVE_ALBUM open an Update. A
     * CommunicationException ends the item loop early and is logged, not rethrown, so the
     * processor moves on to the next request; the finally block still closes the Update and ends
     * the sync.
     */
    protected final void handleRequest(CMSServer cmsServer, CallBackQueueRequest request) {
        GLogger.i(TAG, "Processing Request: %s | Items: %s | Sync: %s", request.action, request.items, request.isSyncOperation);
        Update cmsContentValues = null;
        final Uri uri = CMSClient.GALLERY_TATE_CMS_URI;
        try {
            if (request.isSyncOperation) {
                GLogger.d(TAG, "Begin Sync");
                cmsServer.beginSync(uri);
            }

            // INIT_CACHE carries no items, so the per-item loop below does nothing for it. Only
            // entries in the photo album library are kept.
            if (request.action == Action.INIT_CACHE) {
                cmsServer.readCarousel(new ContentReader<CarouselEntry>() {

                    @Override
                    protected void processItem(CarouselEntry item) {
                        if (item.getLibraryUri().equals(PhotoAlbumItem.getLibraryUri())) {
                            GLogger.d(TAG, "CarouselEntry=%s", item.getId());
                            final CMSObjectID cmsObjectID = CMSObjectID.parse(item.getId());
                            carouselItems.add(cmsObjectID);
                        }
                    }
                });
                // Favorites are cleared first so the set matches the CMS exactly. The carousel set
                // above is only added to, so database entries from rebuildCache stay alongside the
                // CMS entries.
                itemsFavorited.clear();
                cmsServer.readFavorites(new ContentReader<FavoriteEntry>() {

                    @Override
                    protected void processItem(FavoriteEntry item) {
                        if (item.getLibraryUri().equals(PhotoAlbumItem.getLibraryUri())) {
                            GLogger.d(TAG, "Favorite=%s", item.getId());
                            final CMSObjectID cmsObjectID = CMSObjectID.parse(item.getId());
                            itemsFavorited.add(cmsObjectID);
                        }
                    }
                });

            }

            if ((request.action == Action.ADD_ALBUMS)
                    || (request.action == Action.REMOVE_ALBUM)) {
                final int size = request.items.size();
                // More than five items use a bulk update: six items go bulk, five use a plain
                // update. Every other action leaves cmsContentValues null and calls cmsServer
                // directly.
                if (size > 5) {
                    GLogger.d(TAG, "Begin bulk update for %d items", size);
                    cmsContentValues = cmsServer.beginBulkUpdate(uri);
                } else {
                    GLogger.d(TAG, "Begin update (%d items)", size);
                    cmsContentValues = cmsServer.beginUpdate(uri);
                }
            }

            for (CMSQueueItem item : request.items) {
                switch (request.action) {
                    case ADD_ALBUMS: {
                        // Trigger the image fetcher if the thumbnail hasn't been fetched yet.
                        boolean thumbnailIsReady = item.fullImage != null && item.thumbNail != null;
                        if (!thumbnailIsReady) {
                            if (item.imageFetcher != null) {
                                item.imageFetcher.run();
                            }
                            thumbnailIsReady = item.fullImage != null && item.thumbNail != null;
                        }
                        if (thumbnailIsReady) {
                            final String user = request.user;
                            final String itemID = item.albumID.toString();
                            GLogger.d(TAG, "ADD_ALBUMS: Updating Album Item %s", itemID);
                            final Thumbnail thumbnail = new Thumbnail(item.fullImage.getAbsolutePath(), item.thumbNail.getAbsolutePath(), null);
                            final PhotoAlbumItem photoAlbumItem = new PhotoAlbumItem(itemID, item.sortableName, thumbnail, user, item.lastModifiedDate);
                            cmsContentValues.updateItem(photoAlbumItem);

                            updateSimilarities(cmsContentValues, item, itemID);
                        } else {
                            GLogger.d(TAG, "Full image not available yet for Album ID %s: ", item.albumID.albumId);
                        }
                    }
                    break;

                    case ADD_ALBUM_TO_CAROUSEL: {
                        String user = request.user;
                        final Uri libraryUri = PhotoAlbumItem.getLibraryUri();
                        // Nothing is sent when the album is already cached. Otherwise all of the
                        // user's photo album carousel entries are removed and the cache is
                        // cleared, so afterwards the cache holds just this album.
                        final boolean shouldUpdateCarousel = !isAlbumInRecentAlbumsList(item.albumID);
                        if (shouldUpdateCarousel) {
                            GLogger.d(TAG, "Updating carousel with %s", item.albumID);
                            cmsServer.removeFromCarousel(user, libraryUri);
                            carouselItems.clear();

                            cmsServer.addToCarousel(user, libraryUri, item.albumID.toString(), true, true);
                            carouselItems.add(item.albumID);
                        }
                    }
                    break;

                    case THUMBNAIL_UPDATED:
                        final Uri libraryUri = PhotoAlbumItem.getLibraryUri();
                        final String cmsId = item.albumID.toString();
                        GLogger.d(TAG, "THUMBNAIL_UPDATED: CMS ID %s", cmsId);
                        cmsServer.notifyThumbnailChange(libraryUri, cmsId);
                        break;

                    case REMOVE_ALBUM:
                        removeAlbumFromCMS(cmsServer, cmsContentValues, item, request.user);
                        break;

                    case FAVORITE_ALBUM:
                        GLogger.d(TAG, "FAVORITE_ALBUM: CMS ID %s", item.albumID);
                        // The set changes only after the CMS call returns, so a
                        // CommunicationException leaves it as it was.
                        cmsServer.addFavorite(request.user, PhotoAlbumItem.getLibraryUri(), item.albumID.toString(), -1, true);
                        itemsFavorited.add(item.albumID);
                        break;

                    case UNFAVORITE_ALBUM:
                        GLogger.d(TAG, "UNFAVORITE_ALBUM: CMS ID %s", item.albumID);
                        cmsServer.removeFavorite(request.user, PhotoAlbumItem.getLibraryUri(), item.albumID.toString(), true);
                        itemsFavorited.remove(item.albumID);
                        break;

                    // Any action without a case here, INIT_CACHE included, lands here when it
                    // carries items.
                    default:
                        DebugAssert.assertTrue(false);
                        GLogger.w(TAG, "Default case.");
                        break;
                }
            }
        } catch (CommunicationException ce) {
            GLogger.e(TAG, "Communication Exception while executing action " + request);
        } finally {
            // Close and endSync share one try, so if close throws, endSync is not reached.
            try {
                if (cmsContentValues != null) {
                    cmsContentValues.close();
                }
                if (request.isSyncOperation) {
                    GLogger.d(TAG, "End Sync");
                    cmsServer.endSync(uri);
                }
            } catch (CommunicationException ce) {
                GLogger.wxf(TAG, ce, "Exception while closing update/sync");
            }
        }
    }

    /**
     * Deletes the album through the open Update and removes it from the CMS carousel and
     * favorites, leaving the in-memory sets unchanged. Then, for each cached carousel album, it
     * writes similarities built from the removed item's mltItems under that carousel album's ID.
     */
    private void removeAlbumFromCMS(final CMSServer cmsServer, Update cmsContentValues, CMSQueueItem item, final String user) throws CommunicationException {
        String cmsId = item.albumID.toString();
        GLogger.d(TAG, "DELETE Operation. CMS ID: %s", cmsId);
        final Uri libraryUri = PhotoAlbumItem.getLibraryUri();
        cmsContentValues.deleteItem(user, libraryUri, cmsId);
        cmsServer.removeFromCarousel(user, libraryUri, cmsId, true);
        cmsServer.removeFavorite(user, libraryUri, cmsId, true);

        // Update the similarities of the albums in the carousel.
        for(CMSObjectID id : carouselItems) {
            updateSimilarities(cmsContentValues, item, id.toString());
        }
    }

    /**
     * Adds one similarity per mltItem (id, title, uri) and sets them for itemID; an empty mltItems
     * list sends an empty similarity set.
     */
    private static void updateSimilarities(Update cmsContentValues, CMSQueueItem item, String itemID) throws CommunicationException {
        ItemSimilarities nearbyItems = new ItemSimilarities();
        for (MLTItem mltItem : item.mltItems) {
            nearbyItems.addSimilarity(mltItem.id.toString(), mltItem.title, mltItem.uri);
        }
        cmsContentValues.setSimilarities(PhotoAlbumItem.getLibraryUri(), itemID, nearbyItems);
    }

    @Override
    public Result execute(CMSServer cmsServer, Uri sourceUri, Uri libraryUri, String itemID, String verbName) {
        Result result = Result.NotImplemented;
        CMSObjectID cmsObjectId = CMSObjectID.parse(itemID);
        if (verbName.equals("open")) {
            GLogger.i(TAG, "Received callback from CMS (SourceUri: %s, LibraryUri: %s, Item ID: %s, Verb: %s)", sourceUri, libraryUri, itemID, verbName);
            CMSContainer container = CMSContainer.fromCMSObjectID(cmsObjectId);
            Intent intent = new Intent();
            // NEW_TASK is required when the context is not an Activity. CLEAR_TASK, which takes
            // effect only together with NEW_TASK, replaces any existing task for the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("com.amazon.photos.CMS");
            // No container means a plain album, passed as mediaTagId. VIDEOS filters by media
            // type, ALL_PHOTOS adds no extra, and any other container passes its property.
            if (container == null) {
                // LOCAL and CLOUD entries open their parent album.
                if (cmsObjectId.albumId.equals("LOCAL") || cmsObjectId.albumId.equals("CLOUD")) {
                    intent.putExtra("mediaTagId", cmsObjectId.parentAlbumId);
                } else {
                    intent.putExtra("mediaTagId", cmsObjectId.albumId);
                }
            } else if (container == CMSContainer.VIDEOS) {
                intent.putExtra("mediaType", MediaType.VIDEO.toString());
            } else if (container != CMSContainer.ALL_PHOTOS) {
                intent.putExtra("mediaProperty", container.property.toString());
            }
            context.startActivity(intent);
            result = Result.Success;
        } else if (verbName.equals("notify:favorites_add")) {
            // The notify verbs keep the caches in step with changes made on the CMS side.
            // carousel_add returns without touching the carousel set.
            itemsFavorited.add(cmsObjectId);
            result = Result.NotImplemented;
        } else if (verbName.equals("notify:favorites_remove")) {
            itemsFavorited.remove(cmsObjectId);
            result = Result.Success;
        } else if (verbName.equals("notify:carousel_add")) {
            result = Result.Success;
        } else if (verbName.equals("notify:carousel_remove")) {
            carouselItems.remove(cmsObjectId);
            result = Result.Success;
        }
        return result;
    }

    @Override
    public void sync(CMSServer cmsServer, Uri uri) {
        GLogger.d(TAG, "CMS Sync Request.");
    }
}
