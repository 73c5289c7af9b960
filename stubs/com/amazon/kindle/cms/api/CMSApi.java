// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): the service in this process,
// one for each application. It keeps what apps publish; connect() hands the app's connection callback a
// server on a new thread. The launcher's side reads what is published and, through sendVerb, acts on an
// item: the callback registered for the item's source receives the verb.
package com.amazon.kindle.cms.api;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CMSApi {

    /** Told when a connection to the service opens, fails or closes. */
    public interface ConnectionCallback {
        void onConnect(CMSServer server);

        void onConnectException(Throwable throwable);

        void onDisconnect();
    }

    /** What the service keeps, by "library|id" keys. */
    static class Store {
        final Map<String, PhotoAlbumItem> items = new LinkedHashMap<>();
        final Map<String, ItemSimilarities> similarities = new LinkedHashMap<>();
        final Set<String> carousel = new LinkedHashSet<>();
        final Set<String> favorites = new LinkedHashSet<>();
        /** The source each item was published from. */
        final Map<String, Uri> sources = new LinkedHashMap<>();
        /** For each source in a sync, the items it published since the sync began. */
        final Map<Uri, Set<String>> syncs = new LinkedHashMap<>();

        static String key(Uri libraryUri, String id) {
            return libraryUri + "|" + id;
        }

        static Uri library(String key) {
            return Uri.parse(key.substring(0, key.lastIndexOf('|')));
        }

        static String id(String key) {
            return key.substring(key.lastIndexOf('|') + 1);
        }
    }

    private static CMSApi instance;

    private final Context application;
    final Store store = new Store();
    private final Map<Uri, Callback> callbacks = new LinkedHashMap<>();
    private final Map<CMSServer, ConnectionCallback> connections = new LinkedHashMap<>();

    private CMSApi(Context application) {
        this.application = application;
    }

    public static synchronized CMSApi instance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new CMSApi(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerCallback(Uri sourceUri, Callback callback) {
        callbacks.put(sourceUri, callback);
    }

    public void connect(final ConnectionCallback callback) throws CommunicationException {
        final CMSServer server = new CMSServer(this);
        synchronized (this) {
            connections.put(server, callback);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onConnect(server);
            }
        }, "CMSApi connection").start();
    }

    synchronized void onDisconnected(CMSServer server) {
        final ConnectionCallback callback = connections.remove(server);
        if (callback != null) {
            callback.onDisconnect();
        }
    }

    /** The launcher's side: the items published to the library, by id. */
    public Map<String, PhotoAlbumItem> getItems(Uri libraryUri) {
        final Map<String, PhotoAlbumItem> items = new LinkedHashMap<>();
        synchronized (store) {
            for (Map.Entry<String, PhotoAlbumItem> item : store.items.entrySet()) {
                if (Store.library(item.getKey()).equals(libraryUri)) {
                    items.put(Store.id(item.getKey()), item.getValue());
                }
            }
        }
        return items;
    }

    /** The launcher's side: the ids of the library's items on the carousel. */
    public Set<String> getCarousel(Uri libraryUri) {
        return ids(store.carousel, libraryUri);
    }

    /** The launcher's side: the ids of the library's items among the favourites. */
    public Set<String> getFavorites(Uri libraryUri) {
        return ids(store.favorites, libraryUri);
    }

    private Set<String> ids(Set<String> keys, Uri libraryUri) {
        final Set<String> ids = new LinkedHashSet<>();
        synchronized (store) {
            for (String key : keys) {
                if (Store.library(key).equals(libraryUri)) {
                    ids.add(Store.id(key));
                }
            }
        }
        return ids;
    }

    /**
     * The launcher's side: the user acts on a published item. A change to the favourites or the
     * carousel ("notify:favorites_add", "notify:favorites_remove", "notify:carousel_add",
     * "notify:carousel_remove") is kept first; then the callback registered for the source that
     * published the item is told the verb on a connection of its own. Failure when no registered
     * source published the item.
     */
    public Callback.Result sendVerb(Uri libraryUri, String itemId, String verb) {
        final String key = Store.key(libraryUri, itemId);
        final Uri sourceUri;
        synchronized (store) {
            sourceUri = store.sources.get(key);
        }
        final Callback callback;
        synchronized (this) {
            callback = sourceUri == null ? null : callbacks.get(sourceUri);
        }
        if (callback == null) {
            return Callback.Result.Failure;
        }
        synchronized (store) {
            if (verb.equals("notify:favorites_add")) {
                store.favorites.add(key);
            } else if (verb.equals("notify:favorites_remove")) {
                store.favorites.remove(key);
            } else if (verb.equals("notify:carousel_add")) {
                store.carousel.add(key);
            } else if (verb.equals("notify:carousel_remove")) {
                store.carousel.remove(key);
            }
        }
        final CMSServer server = new CMSServer(this);
        try {
            return callback.execute(server, sourceUri, libraryUri, itemId, verb);
        } finally {
            server.disconnect();
        }
    }
}
