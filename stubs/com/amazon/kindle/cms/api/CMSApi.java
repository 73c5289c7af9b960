// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): the service in this process.
// It keeps what apps publish; connect() hands the app's connection callback a server on a new
// thread, and the callbacks registered for a source receive the verbs sent about its items.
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

    final Store store = new Store();
    private final Map<Uri, Callback> callbacks = new LinkedHashMap<>();
    private final Map<CMSServer, ConnectionCallback> connections = new LinkedHashMap<>();

    public static synchronized CMSApi instance(Context context) {
        if (instance == null) {
            instance = new CMSApi();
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
}
