/*
 * Connects the photos app to a content management server through CMSApi. Callers put requests on a
 * queue with addToQueue, which starts a connection when no worker is running. onConnect then
 * starts a thread that drains the queue and turns each request into item updates, carousel changes
 * or favorite changes on the server. A lock-guarded isQueueProcessing flag keeps one
 * connect-and-drain cycle at a time; the worker quits after a minute with an empty queue,
 * disconnects and clears the flag. Two synchronized sets cache carousel and favorite album IDs,
 * filled on INIT_CACHE and updated by queued actions and by verbs the server sends to execute.
 */
package com.amazon.photos.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Acts both as the connection listener for the worker session and as the Callback the server
 * invokes for user actions on registered items; getInstance returns null until initialize has run.
 */
public class CMSConnectionCallBack implements CMSApi.ConnectionCallback, Callback {

    private static final String TAG = "CMSConnectionCallBack";

    private static final String CMS_ACTION_OPEN = "open";
    private static final String CMS_ACTION_ADD_FAVORITE = "notify:favorites_add";
    private static final String CMS_ACTION_REMOVE_FAVORITE = "notify:favorites_remove";
    private static final String CMS_ACTION_ADD_TO_CAROUSEL = "notify:carousel_add";
    private static final String CMS_ACTION_REMOVE_FROM_CAROUSEL = "notify:carousel_remove";

    /**
     * Unbounded queue, so add never blocks producers; the worker thread started in onConnect is
     * its only consumer.
     */
    public final BlockingQueue<CMSClient.CallBackQueueRequest> callbackQueue = new LinkedBlockingQueue<>();

    /**
     * Seconds the worker waits for a new request before ending its session and disconnecting.
     */
    private static final int CALLBACK_QUEUE_POLL_TIMEOUT = 60; //translated to seconds

    private final CMSApi api;
    private final Context context;

    /**
     * Written by the worker thread, by the server's execute callback and by rebuildCache, hence
     * the synchronized wrappers.
     */
    private final Set<CMSObjectID> itemsInCarouselList = Collections.synchronizedSet(new HashSet<>());
    private final Set<CMSObjectID> itemsFavorited = Collections.synchronizedSet(new HashSet<>());

    /**
     * Set from the moment a connect is attempted until the worker finishes or the connect fails;
     * read and written under lock so the check-and-set in wakeUpCMSThread is atomic.
     */
    private volatile boolean isQueueProcessing = false;

    private final Object lock = new Object();

    private static CMSConnectionCallBack instance;

    /**
     * Each call builds a new instance, which registers callbacks again and replaces the one
     * getInstance returns.
     */
    public static final void initialize(final Context context) {
        instance = new CMSConnectionCallBack(context);
    }

    public static final CMSConnectionCallBack getInstance() {
        return instance;
    }

    private CMSConnectionCallBack(final Context context) {
        this.context = context;
        this.api = CMSApi.instance(context);
        // Registering for both the cloud and the local URI routes execute and sync calls for
        // either source to this object.
        api.registerCallback(CMSClient.CLOUD_CMS_URI, this);
        api.registerCallback(CMSClient.LOCAL_CMS_URI, this);
    }

    public void addToQueue(final CMSClient.CallBackQueueRequest item) {
        // The item is queued before the wake-up, so a worker started by this call, or one already
        // polling, will find it.
        callbackQueue.add(item);
        wakeUpCMSThread();
    }

    /**
     * Seeds the carousel cache from the database (the argument 1 is passed as is), then queues an
     * INIT_CACHE request with no items and no sync, so the worker later adds the server's carousel
     * entries and rebuilds the favorites set.
     */
    public synchronized void rebuildCache(final CMSDB database) {

        itemsInCarouselList.clear();

        final List<CMSObjectID> albumInCarousel = database.getAlbumsInCarousel(1);
        itemsInCarouselList.addAll(albumInCarousel);

        final CMSClient.CallBackQueueRequest request = new CMSClient.CallBackQueueRequest(Collections.emptyList(), false,
                CMSClient.Action.INIT_CACHE, DataSource.CLOUD, "-");

        getInstance().addToQueue(request);
    }

    /**
     * Does nothing when a connect or worker is already active, because that worker will poll the
     * new item; if connect throws, the flag is reset so the next addToQueue tries again.
     */
    private void wakeUpCMSThread() {
        synchronized (lock) {
            if (!isQueueProcessing) {
                try {
                    isQueueProcessing = true;
                    api.connect(this);
                } catch (final CommunicationException e) {
                    isQueueProcessing = false;
                }
            }
        }
    }

    public boolean isAlbumFavorite(final CMSObjectID id) {
        return itemsFavorited.contains(id);
    }

    public boolean isAlbumInCarousel(final CMSObjectID id) {
        return itemsInCarouselList.contains(id);
    }

    @Override
    public void onConnect(final CMSServer server) {
        // Work runs on its own thread so onConnect returns at once; this thread owns server until
        // the finally block disconnects it.
        final Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    Log.i(TAG, "Connected to CMS Server for processing " + callbackQueue.size() + " Queue Items");

                    while (true) {
                        Update update = null;
                        // Reset to the cloud URI on every pass, so a request's source never
                        // carries over to the next one.
                        Uri uri = CMSClient.CLOUD_CMS_URI;
                        // Returns null after 60 idle seconds, which ends the session through the
                        // break below.
                        final CMSClient.CallBackQueueRequest request = callbackQueue.poll(CALLBACK_QUEUE_POLL_TIMEOUT, TimeUnit.SECONDS);

                        if (request == null) {
                            break;
                        }

                        Log.d(TAG, "Processing Request: " + request.getAction() + " | " + request.getDataSource() + " | Items: " + request.getItems() + " Sync: " + request.isSyncOperation());
                        try {
                            // Requests without items, such as INIT_CACHE, keep the default cloud
                            // URI.
                            if (!request.getItems().isEmpty()) {
                                final DataSource dataSource = request.getDataSource();
                                if (dataSource == DataSource.CLOUD) {
                                    uri = CMSClient.CLOUD_CMS_URI;
                                } else {
                                    uri = CMSClient.LOCAL_CMS_URI;
                                }
                            }

                            if (request.isSyncOperation()) {
                                // Paired with endSync in the finally block, which uses the same
                                // uri.
                                server.beginSync(uri);
                            }

                            if (request.getAction() == CMSClient.Action.INIT_CACHE) {
                                refreshCarouselItemCache(server);
                                refreshFavoriteItemCache(server);
                            }

                            // An Update is opened only for adding or removing albums; every other
                            // action leaves update null, and only addAlbumToCMS and
                            // removeAlbumFromCMS use it. With 6 items a bulk update is opened,
                            // with 5 a normal one.
                            if (request.getAction() == CMSClient.Action.ADD_ALBUMS || request.getAction() == CMSClient.Action.REMOVE_ALBUM) {
                                if (request.getItems().size() > 5) {
                                    Log.d(TAG, "Bulk Update since # of items > 5");
                                    update = server.beginBulkUpdate(uri);
                                } else {
                                    update = server.beginUpdate(uri);
                                }
                            }

                            // Every item is handled with the request's action; INIT_CACHE carries
                            // no items, so this loop does nothing for it.
                            for (final CMSClient.CMSQueueItem item : request.getItems()) {
                                switch (request.getAction()) {
                                    case ADD_ALBUMS:
                                        Log.d(TAG, "Adding Album " + item.albumID + " to CMS");
                                        addAlbumToCMS(update, item, request.getUser());
                                        break;
                                    case ADD_ALBUM_TO_CAROUSEL:
                                        addAlbumToCarousel(server, item, request.getUser());
                                        break;
                                    case REMOVE_ALBUM:
                                        removeAlbumFromCMS(server, update, item, request.getUser());
                                        break;
                                    case FAVORITE_ALBUM:
                                        // The cache is updated only after the server call returns,
                                        // so a CommunicationException leaves the favorites set
                                        // unchanged for that item.
                                        server.addFavorite(request.getUser(), PhotoAlbumItem.getLibraryUri(), item.albumID.toString(), -1, true);
                                        itemsFavorited.add(item.albumID);
                                        break;
                                    case UNFAVORITE_ALBUM:
                                        server.removeFavorite(request.getUser(), PhotoAlbumItem.getLibraryUri(), item.albumID.toString(), true);
                                        itemsFavorited.remove(item.albumID);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (final CommunicationException e2) {
                            // An exception abandons the remaining items of this request only; the
                            // loop goes on with the next queued request.
                            Log.e(TAG, "Communication Exception while executing action " + request);
                        } finally {
                            // Runs even when the action failed, closing the update and ending the
                            // sync; a failure here is logged and the worker keeps polling.
                            try {
                                Log.d(TAG, "Finished Operation " + request.getAction());
                                if (update != null) {
                                    update.close();
                                }

                                if (request.isSyncOperation()) {
                                    server.endSync(uri);
                                }
                            } catch (final CommunicationException e) {
                                Log.wx(TAG, "Exception while closing update/sync", e);
                            }
                        }
                    }

                } catch (final InterruptedException e) {
                    // An interrupt while polling ends the worker loop.
                    Log.e(TAG, "Exception while polling from a Queue " + e);
                } finally {
                    // Reached after both the idle timeout and an interrupt: the server is
                    // disconnected before the flag is cleared, so the next addToQueue starts a
                    // fresh connection.
                    disconnectCMSServer(server);

                    synchronized (lock) {
                        isQueueProcessing = false;
                    }
                }
            }
        });
        t.setName("CMSConnectionCallBack Thread");
        t.start();
    }

    @Override
    public void onConnectException(final Throwable throwable) throws RuntimeException {
        Log.e(TAG, "CMS Connection Exception " + throwable);
        // Clearing the flag lets the next wakeUpCMSThread call retry the connection.
        synchronized (lock) {
            isQueueProcessing = false;
        }
    }

    @Override
    public void onDisconnect() {
        Log.e(TAG, "CMS connection has disconnected");
    }

    @NonNull
    @Override
    public Result execute(@NonNull final CMSServer server, final Uri sourceUri, final Uri libraryUri,
            @NonNull final String itemId, @NonNull final String verb) {
        // Any verb not matched below returns NotImplemented.
        Result result = Result.NotImplemented;

        // Parsed before the verb is checked, so every verb goes through CMSObjectID.parse.
        final CMSObjectID id = CMSObjectID.parse(itemId);

        if (verb.equals(CMS_ACTION_OPEN)) {
            Log.i(TAG, "Recieved callback from CMS ( SourceUri: " + sourceUri + " LibraryUri: " + libraryUri + " Item ID: " + itemId + " Verb: " + verb);

            final Intent intent = new Intent();
            // NEW_TASK is needed to start an activity from a non-activity context; with CLEAR_TASK
            // any existing task of that activity is replaced.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("com.amazon.photos.CMS");

            // Album ID, source name and parent album ID let the receiving activity open the album
            // the user picked.
            intent.putExtra("launcher_intent_album_id", id.getAlbumId());
            intent.putExtra("launcher_intent_album_source", id.getDataSource().name());
            intent.putExtra("launcher_intent_parent_album_id", id.getParentAlbumID());

            context.startActivity(intent);
            result = Result.Success;
        } else if (verb.equals(CMS_ACTION_ADD_FAVORITE)) {
            // Only the cache is changed here; result keeps the value set at the top of the method.
            itemsFavorited.add(id);
        } else if (verb.equals(CMS_ACTION_REMOVE_FAVORITE)) {
            itemsFavorited.remove(id);
            result = Result.Success;
        } else if (verb.equals(CMS_ACTION_ADD_TO_CAROUSEL)) {
            // Acknowledged without changing the cache, which gains carousel entries through
            // addAlbumToCarousel and INIT_CACHE.
            result = Result.Success;
        } else if (verb.equals(CMS_ACTION_REMOVE_FROM_CAROUSEL)) {
            itemsInCarouselList.remove(id);
            result = Result.Success;
        }

        return result;
    }

    @Override
    public void sync(@NonNull final CMSServer server, final Uri sourceUri) {
        Log.d(TAG, "Received request from CMS Server to Sync");
    }

    /**
     * Adds the server's carousel entries without clearing first, so IDs loaded from the database
     * by rebuildCache stay in the set alongside them.
     */
    private void refreshCarouselItemCache(final CMSServer server) throws CommunicationException {
        server.readCarousel(new ContentReader<CarouselEntry>() {
            @Override
            protected void processItem(@NonNull final CarouselEntry carouselEntry) {

                // Entries from other libraries are skipped, so the set holds only this app's album
                // IDs.
                if (carouselEntry.getLibraryUri().equals(PhotoAlbumItem.getLibraryUri())) {

                    Log.d(TAG, "readCarousel: Adding " + carouselEntry.getId() + " to Cache");
                    CMSObjectID id = CMSObjectID.parse(carouselEntry.getId());

                    itemsInCarouselList.add(id);
                }
            }
        });
    }

    private void refreshFavoriteItemCache(final CMSServer server) throws CommunicationException {
        // Cleared before reading, so after the read the set holds exactly the server's favorites
        // for this library.
        itemsFavorited.clear();

        server.readFavorites(new ContentReader<FavoriteEntry>() {
            @Override
            protected void processItem(@NonNull final FavoriteEntry carouselEntry) {
                if (carouselEntry.getLibraryUri().equals(PhotoAlbumItem.getLibraryUri())) {
                    Log.d(TAG, "readFavorites: Adding " + carouselEntry.getId() + " to Favorites");
                    CMSObjectID id = CMSObjectID.parse(carouselEntry.getId());
                    itemsFavorited.add(id);
                }
            }
        });
    }

    /**
     * Builds a thumbnail from the full-image and thumbnail file paths, writes the album through
     * the open update, then attaches its similar items under the same library URI and item ID; an
     * empty similarItems list still sets an empty ItemSimilarities.
     */
    private void addAlbumToCMS(final Update update, final CMSClient.CMSQueueItem item, final String user) throws CommunicationException {
        final Thumbnail albumItemThumb = new Thumbnail(item.fullImage.getAbsolutePath(),
                item.thumbNail.getAbsolutePath(), null);
        final PhotoAlbumItem albumItem = new PhotoAlbumItem(item.albumID.toString(), item.sortableName,
                albumItemThumb, user, item.lastModifiedDate);
        update.updateItem(albumItem);

        ItemSimilarities similarity = new ItemSimilarities();
        for (SimilarItems.SimilarItem similarItem : item.similarItems) {
            similarity.addSimilarity(similarItem.getId().toString(), similarItem.getTitle(), similarItem.getUri());
        }

        update.setSimilarities(PhotoAlbumItem.getLibraryUri(), albumItem.getId(), similarity);
    }

    /**
     * Deletes the item through the open update and removes it from the server's carousel and
     * favorites directly; the local caches are not touched here.
     */
    private void removeAlbumFromCMS(final CMSServer server, final Update update, final CMSClient.CMSQueueItem item, final String user) throws CommunicationException {
        Log.d(TAG, "Removing Album " + item.albumID + " from the CMS");
        final String albumIdString = item.albumID.toString();
        Uri libraryUri = PhotoAlbumItem.getLibraryUri();
        update.deleteItem(user, libraryUri, albumIdString);
        server.removeFromCarousel(user, libraryUri, albumIdString, true);
        server.removeFavorite(user, libraryUri, albumIdString, true);
    }

    /**
     * Does nothing when the album is already cached as in the carousel; otherwise every cached
     * carousel ID is removed on the server before the new album is added, so this app keeps one
     * album there.
     */
    private void addAlbumToCarousel(final CMSServer server, final CMSClient.CMSQueueItem item, final String user) throws CommunicationException {
        Uri libraryUri = PhotoAlbumItem.getLibraryUri();
        if (!isAlbumInCarousel(item.albumID)) {
            // Iterates a copy so the loop does not walk the shared set while other threads change
            // it.
            final Set<CMSObjectID> tempSet = new HashSet<>(itemsInCarouselList);
            //remove previously set album and add the new one
            for (final CMSObjectID id : tempSet) {
                Log.d(TAG, String.format("Removing Album %s from the Carousel", id.toString()));
                server.removeFromCarousel(user, libraryUri, id.toString(), true);
            }

            Log.d(TAG, String.format("Adding Album %s to the Carousel", item.albumID));

            final String albumId = item.albumID.toString();
            server.addToCarousel(user, libraryUri, albumId, true);

            itemsInCarouselList.add(item.albumID);
        }
    }

    /**
     * Disconnect from the CMS Server
     */
    private void disconnectCMSServer(@NonNull final CMSServer server) {
        // Only IllegalArgumentException from disconnect is caught and logged.
        try {
            Log.i(TAG, "Disconnecting from CMS Server");
            server.disconnect();
        } catch (final IllegalArgumentException e) {
            Log.wx(TAG, "Could not disconnect from CMS Server with error", e);
        }
    }
}
