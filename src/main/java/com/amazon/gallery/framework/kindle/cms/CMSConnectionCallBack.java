/*
 * Sends album, favorite, carousel and thumbnail updates to the CMS server and answers callbacks
 * that the server sends back. Callers enqueue requests with addToQueue, which connects only if no
 * worker is already active. onConnect then starts a thread that drains the queue, applying each
 * request inside optional sync and update brackets, and disconnects after 60 idle seconds.
 * carouselItems and itemsFavorited are local mirrors of server state. The worker thread, execute
 * callbacks and rebuildCache all change them, so they are concurrent collections. initWithContext
 * must run before the first addToQueue, because it sets api.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.kindle.cms.api.CMSServer;
import com.amazon.kindle.cms.api.Callback;
import com.amazon.kindle.cms.api.CarouselEntry;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CMSConnectionCallBack implements CMSApi.ConnectionCallback, Callback {
    private static final String TAG = CMSConnectionCallBack.class.getName();

    protected CMSApi api;
    protected Context context;
    /**
     * Copy-on-write, so the worker can iterate it in REMOVE_ALBUM while callbacks add or remove
     * entries; it keeps insertion order.
     */
    protected final Set<CMSObjectID> carouselItems;
    final Set<CMSObjectID> itemsFavorited;

    /**
     * Unbounded; any thread adds, and only the worker thread started by onConnect polls.
     */
    public final BlockingQueue<CMSClient.CallBackQueueRequest> callbackQueue;

    /**
     * Written only while holding lock. It is true from the connect attempt until the connect fails
     * or the worker thread has disconnected.
     */
    private volatile boolean isQueueProcessing = false;

    /**
     * Guards each change of isQueueProcessing, so only one connect attempt or worker is active at
     * a time.
     */
    private final Object lock = new Object();

    public CMSConnectionCallBack() {
        callbackQueue = new LinkedBlockingQueue<CMSClient.CallBackQueueRequest>();
        carouselItems = new CopyOnWriteArraySet<CMSObjectID>();
        itemsFavorited = Collections.synchronizedSet(new HashSet<CMSObjectID>());
    }

    public final void initWithContext(final Context ctx) {
        this.context = ctx;
        api = CMSApi.instance(ctx);
        api.registerCallback(CMSClient.GALLERY_TATE_CMS_URI, this);
        api.registerCallback(CMSClient.GALLERY_TATE_CMS_LEGACY_URI_CLOUD, this);
        api.registerCallback(CMSClient.GALLERY_TATE_CMS_LEGACY_URI_LOCAL, this);
    }

    public final void addToQueue(CMSClient.CallBackQueueRequest request) {
        // The request is queued before the flag is checked, so a worker that is already running
        // picks it up. If the connect fails, the request waits for the next connect.
        callbackQueue.add(request);
        synchronized (lock) {
            if (!isQueueProcessing) {
                try {
                    isQueueProcessing = true;
                    api.connect(this);
                } catch (CommunicationException e) {
                    isQueueProcessing = false;
                }
            }
        }
    }

    /**
     * Reloads the carousel mirror from the local table, then queues an INIT_CACHE request with no
     * items, no sync and user "-". The worker uses it to merge the server's carousel and to
     * replace the favorites mirror.
     */
    public final synchronized void rebuildCache(CMSDB cache) {
        carouselItems.clear();
        Map<CMSObjectID, Date> rawItems = cache.getAlbumsInRecentAlbumsTable(1);
        carouselItems.addAll(rawItems.keySet());
        addToQueue(new CMSClient.CallBackQueueRequest(Collections.<CMSClient.CMSQueueItem>emptyList(),
                false, CMSClient.Action.INIT_CACHE, "-"));
    }

    public static int getMaxAlbumsInCarousel() {
        return 1;
    }

    public final boolean isAlbumFavorite(CMSObjectID cmsObjectID) {
        return itemsFavorited.contains(cmsObjectID);
    }

    public final boolean isAlbumInRecentAlbumsList(CMSObjectID c) {
        return carouselItems.contains(c);
    }

    /**
     * Returns the albumId of the earliest inserted carousel entry, or null when the set is empty.
     */
    public final String getCarouselAlbumId() {
        Iterator<CMSObjectID> iterator = carouselItems.iterator();
        if (iterator.hasNext()) {
            return iterator.next().albumId;
        } else {
            return null;
        }
    }

    @Override
    public void onConnect(final CMSServer server) {
        // A new thread per connection, so server calls never run on the thread that delivered
        // onConnect.
        Thread bgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GLogger.i(TAG, "Connected to CMS Server for processing " + callbackQueue.size() + " Queue Items");

                    while (true) {
                        CMSClient.CallBackQueueRequest request;
                        Update batch = null;

                        try {
                            // A null after 60 seconds with nothing queued ends the loop, and the
                            // finally block disconnects.
                            request = callbackQueue.poll(60, TimeUnit.SECONDS);
                            if (request == null) {
                                break;
                            }

                            // Begin sync

                            Uri libraryURI = CMSClient.GALLERY_TATE_CMS_URI;

                            // A CommunicationException aborts only the current request; it is
                            // logged and the loop moves on to the next one.
                            try {

                                //Start Sync-tag
                                if (request.isSyncOperation) {
                                    server.beginSync(libraryURI);
                                }

                                if (request.action == CMSClient.Action.INIT_CACHE) {
                                    // Refresh the internal cache of carousel and favorite items
                                    refreshCarouselItemCache(server);
                                    // Cleared before reading, so favorites removed on the server
                                    // do not linger; the carousel refresh above only adds.
                                    itemsFavorited.clear();
                                    server.readFavorites(new ContentReader<FavoriteEntry>() {
                                        @Override
                                        protected void processItem(FavoriteEntry item) {
                                            itemsFavorited.add(CMSObjectID.parse(item.getItemId()));
                                        }
                                    });
                                }

                                // Only these two actions get an Update batch; the other actions
                                // call the server directly and leave batch null.
                                if (request.action == CMSClient.Action.ADD_ALBUMS || request.action == CMSClient.Action.REMOVE_ALBUM) {
                                    // are we updating in bulk?
                                    if (request.items.size() > 5) {
                                        batch = server.beginBulkUpdate(libraryURI);
                                    } else {
                                        batch = server.beginUpdate(libraryURI);
                                    }
                                }

                                // iterate
                                for (CMSClient.CMSQueueItem item : request.items) {
                                    switch (request.action) {
                                        case ADD_ALBUMS:
                                            boolean successfullyCreated = true;
                                            // A missing full image or thumbnail triggers one
                                            // synchronous run of imageFetcher on this worker
                                            // thread. The item is then checked again.
                                            if (item.fullImage == null || item.thumbNail == null) {
                                                // try and re-create full image and thumbnail
                                                if (item.imageFetcher != null) {
                                                    item.imageFetcher.run();
                                                }

                                                if (item.fullImage == null || item.thumbNail == null) {
                                                    successfullyCreated = false;
                                                }
                                            }

                                            // albums without a thumbnail are not added to CMS
                                            if (!successfullyCreated) {
                                                // Inside the switch, continue skips to the next item
                                                // of the for loop.
                                                continue;
                                            }

                                            addAlbumToCMS(batch, item, request.user);
                                            break;

                                        case REMOVE_ALBUM:
                                            // Deletes the album in the batch and drops its
                                            // server-side carousel and favorite entries. It then
                                            // rewrites the similarities of each album in the
                                            // carousel mirror from this item's mltItems. The local
                                            // mirrors are not changed here.
                                            String albumId = item.albumID.toString();
                                            Uri uri = PhotoAlbumItem.getLibraryUri();
                                            batch.deleteItem(request.user, uri, albumId);
                                            // also need to remove any favorites and carousel items associated with it as well
                                            server.removeFromCarousel(request.user, uri, albumId, true);
                                            server.removeFavorite(request.user, uri, albumId, true);
                                            for (CMSObjectID item2 : carouselItems) {
                                                updateSimilarities(batch, item, item2.toString());
                                            }
                                            break;

                                        case FAVORITE_ALBUM:
                                            // The server is updated first, so the mirror changes
                                            // only if addFavorite did not throw.
                                            server.addFavorite(request.user, PhotoAlbumItem.getLibraryUri(), item.albumID.toString(), -1, true);
                                            itemsFavorited.add(item.albumID);
                                            break;

                                        case UNFAVORITE_ALBUM:
                                            server.removeFavorite(request.user, PhotoAlbumItem.getLibraryUri(), item.albumID.toString(), true);
                                            itemsFavorited.remove(item.albumID);
                                            break;

                                        case ADD_ALBUM_TO_CAROUSEL:
                                            // The carousel holds a single album. A new album
                                            // clears the server carousel and the mirror before
                                            // adding itself; an album already present is left as
                                            // is.
                                            Uri albUri = PhotoAlbumItem.getLibraryUri();
                                            if (!isAlbumInRecentAlbumsList(item.albumID)) {
                                                server.removeFromCarousel(request.user, albUri);
                                                carouselItems.clear();
                                                server.addToCarousel(request.user, albUri, item.albumID.toString(), true);
                                                carouselItems.add(item.albumID);
                                            }
                                            break;

                                        case THUMBNAIL_UPDATED:
                                            // Notify the cms of thumbnail change
                                            server.notifyThumbnailChange(PhotoAlbumItem.getLibraryUri(), item.albumID.toString());
                                            break;

                                        default:
                                            break;
                                    }
                                }

                            } catch (CommunicationException e) {
                                GLogger.e(TAG, "Communication Exception while executing action " + request);
                            } finally {

                                // End transaction and sync
                                try {
                                    // Runs even after an exception, so each begun update and sync
                                    // is closed for every request.
                                    if (batch != null) {
                                        batch.close();
                                    }
                                    if (request.isSyncOperation) {
                                        server.endSync(libraryURI);
                                    }
                                } catch (CommunicationException e) {
                                    GLogger.wxf(TAG, e, "Exception while closing update/sync");
                                }
                            }

                        } catch (InterruptedException e) {
                            // Interruption stops the worker; queued requests stay until the next
                            // connect.
                            GLogger.e(TAG, "Exception while polling from a Queue " + e);
                            break;
                        }
                    }

                } finally {
                    GLogger.i(TAG, "Disconnecting from CMS Server");
                    try {
                        // The IllegalArgumentException is caught so that the flag below is reset
                        // even when disconnect fails.
                        server.disconnect();
                    } catch (IllegalArgumentException ee) {
                        GLogger.wx(TAG, "Could not disconnect from CMS Server with error", ee);
                    }

                    synchronized (lock) {
                        // Lets the next addToQueue start a fresh connection.
                        isQueueProcessing = false;
                    }
                }
            }
        });

        bgThread.setName("CMSConnectionCallBack Thread");
        bgThread.start();
    }

    protected final void refreshCarouselItemCache(final CMSServer server) throws CommunicationException {
        server.readCarousel(new ContentReader<CarouselEntry>() {
            @Override
            protected void processItem(CarouselEntry receivedCarouselEntry) {
                // Keeps only entries from the photo album library URI and adds them without
                // clearing, merging with what rebuildCache loaded.
                if (receivedCarouselEntry.getLibraryUri().equals(PhotoAlbumItem.getLibraryUri())) {
                    CMSObjectID recentAlbum = CMSObjectID.parse(receivedCarouselEntry.getId());
                    carouselItems.add(recentAlbum);
                }
            }
        });
    }

    /**
     * Requires non-null fullImage and thumbNail, which the ADD_ALBUMS branch checks before
     * calling. Writes the album item and then its similarity list into the same batch.
     */
    protected static void addAlbumToCMS(Update batch, CMSClient.CMSQueueItem item, String user) throws CommunicationException {
        // using absolute path as file Url
        Thumbnail thumbnail = new Thumbnail(item.fullImage.getAbsolutePath(), item.thumbNail.getAbsolutePath(), null);
        String albumID = item.albumID.toString();
        PhotoAlbumItem albumItem = new PhotoAlbumItem(albumID, item.sortableName, thumbnail, user, item.lastModifiedDate);
        batch.updateItem(albumItem);
        updateSimilarities(batch, item, albumID);
    }

    private static void updateSimilarities(Update batch, CMSClient.CMSQueueItem item, String albumID) throws CommunicationException {
        // Builds one similarity per mltItems entry; an empty list stores an empty set for albumID.
        ItemSimilarities similarities = new ItemSimilarities();
        for (MLTItem mltItem : item.mltItems) {
            similarities.addSimilarity(mltItem.id.toString(), mltItem.title, mltItem.uri);
        }
        Uri uri = PhotoAlbumItem.getLibraryUri();
        batch.setSimilarities(uri, albumID, similarities);
    }


    @Override
    public void onConnectException(final Throwable throwable) throws RuntimeException {
        GLogger.e(TAG, "CMS Connection Exception " + throwable);
        synchronized (lock) {
            // Releases the flag so a later addToQueue retries the connect; requests already queued
            // wait for it.
            isQueueProcessing = false;
        }
    }

    @Override
    public void onDisconnect() {
        GLogger.e(TAG, "CMS connection has disconnected");
    }

    @Override
    public Result execute(final CMSServer server, final Uri sourceUri, final Uri libraryUri, final String ID, final String verb) {

        Result result;
        // Every verb parses ID first, including verbs that are not handled.
        final CMSObjectID cmsId = CMSObjectID.parse(ID);

        // "open" launches the gallery and returns Success; notify verbs only adjust the mirrors.
        // favorites_add and unknown verbs return NotImplemented, and carousel_add changes nothing.
        if (verb.equals("open")) {
            GLogger.i(TAG, "Recieved callback from CMS ( SourceUri: " + sourceUri + " LibraryUri: " + libraryUri + " Item ID: " + ID + " Verb: " + verb);
            // we received an open command from CMS which means Gallery should launch
            CMSContainer container = CMSContainer.fromCMSObjectID(cmsId);
            Intent galleryIntent = new Intent();
            // NEW_TASK is required when starting an activity from a Context that is not an
            // Activity; CLEAR_TASK replaces any existing task.
            galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            galleryIntent.setAction("com.amazon.photos.CMS");

            // Adding handling for Videos & Photos
            if (container == null) {
                // this does not have a cmscontainer, so it is probably a cms album
                if (cmsId.albumId.equals("LOCAL") || cmsId.albumId.equals("CLOUD")) {
                    galleryIntent.putExtra("mediaTagId", cmsId.parentAlbumId);
                } else {
                    galleryIntent.putExtra("mediaTagId", cmsId.albumId);
                }
            } else if (container == CMSContainer.VIDEOS) {
                galleryIntent.putExtra("mediaType", MediaType.VIDEO.toString());
            } else if (container != CMSContainer.ALL_PHOTOS) {
                galleryIntent.putExtra("mediaProperty", container.property.toString());
            }

            context.startActivity(galleryIntent);
            result = Result.Success;
        } else if (verb.equals("notify:favorites_add")) {
            itemsFavorited.add(cmsId);
            result = Result.NotImplemented;
        } else if (verb.equals("notify:favorites_remove")) {
            itemsFavorited.remove(cmsId);
            result = Result.Success;
        } else if (verb.equals("notify:carousel_add")) {
            result = Result.Success;
        } else if (verb.equals("notify:carousel_remove")) {
            carouselItems.remove(cmsId);
            result = Result.Success;
        } else {
            result = Result.NotImplemented;
        }
        return result;
    }

    /**
     * Server sync requests are acknowledged with no work.
     */
    @Override
    public void sync(CMSServer server, Uri uri) {
    }

}
