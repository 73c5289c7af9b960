// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): a connection to the
// service, which keeps the items, similarities, carousel and favourites that apps publish.
package com.amazon.kindle.cms.api;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CMSServer {

    private final CMSApi api;
    private boolean connected = true;

    CMSServer(CMSApi api) {
        this.api = api;
    }

    private CMSApi.Store store() throws CommunicationException {
        if (!connected) {
            throw new CommunicationException("Not connected");
        }
        return api.store;
    }

    /** Begins a full publication of the source: what it does not publish again until endSync goes. */
    public void beginSync(Uri sourceUri) throws CommunicationException {
        final CMSApi.Store store = store();
        synchronized (store) {
            store.syncs.put(sourceUri, new HashSet<String>());
        }
    }

    /** Removes the source's items that it did not publish since beginSync, with their entries. */
    public void endSync(Uri sourceUri) throws CommunicationException {
        final CMSApi.Store store = store();
        synchronized (store) {
            final Set<String> published = store.syncs.remove(sourceUri);
            if (published == null) {
                throw new CommunicationException("No sync of " + sourceUri);
            }
            for (String key : new ArrayList<>(store.items.keySet())) {
                if (sourceUri.equals(store.sources.get(key)) && !published.contains(key)) {
                    store.items.remove(key);
                    store.sources.remove(key);
                    store.similarities.remove(key);
                    store.carousel.remove(key);
                    store.favorites.remove(key);
                }
            }
        }
    }

    public Update beginUpdate(Uri sourceUri) throws CommunicationException {
        store();
        return new Update(this, sourceUri);
    }

    public Update beginBulkUpdate(Uri sourceUri) throws CommunicationException {
        return beginUpdate(sourceUri);
    }

    public void readCarousel(ContentReader<CarouselEntry> reader) throws CommunicationException {
        final List<CarouselEntry> entries = new ArrayList<>();
        synchronized (api.store) {
            for (String key : store().carousel) {
                entries.add(new CarouselEntry(CMSApi.Store.library(key), CMSApi.Store.id(key)));
            }
        }
        reader.read(entries);
    }

    public void readFavorites(ContentReader<FavoriteEntry> reader) throws CommunicationException {
        final List<FavoriteEntry> entries = new ArrayList<>();
        synchronized (api.store) {
            for (String key : store().favorites) {
                entries.add(new FavoriteEntry(CMSApi.Store.library(key), CMSApi.Store.id(key)));
            }
        }
        reader.read(entries);
    }

    public void addToCarousel(String user, Uri libraryUri, String id, boolean notify) throws CommunicationException {
        addToCarousel(user, libraryUri, id, notify, false);
    }

    public void addToCarousel(String user, Uri libraryUri, String id, boolean notify, boolean pin) throws CommunicationException {
        final CMSApi.Store store = store();
        synchronized (store) {
            store.carousel.add(CMSApi.Store.key(libraryUri, id));
        }
    }

    /** Removes every item of the library from the carousel. */
    public void removeFromCarousel(String user, Uri libraryUri) throws CommunicationException {
        final CMSApi.Store store = store();
        synchronized (store) {
            store.carousel.removeIf(key -> CMSApi.Store.library(key).equals(libraryUri));
        }
    }

    public void removeFromCarousel(String user, Uri libraryUri, String id, boolean notify) throws CommunicationException {
        final CMSApi.Store store = store();
        synchronized (store) {
            store.carousel.remove(CMSApi.Store.key(libraryUri, id));
        }
    }

    public void addFavorite(String user, Uri libraryUri, String id, int position, boolean notify) throws CommunicationException {
        final CMSApi.Store store = store();
        synchronized (store) {
            store.favorites.add(CMSApi.Store.key(libraryUri, id));
        }
    }

    public void removeFavorite(String user, Uri libraryUri, String id, boolean notify) throws CommunicationException {
        final CMSApi.Store store = store();
        synchronized (store) {
            store.favorites.remove(CMSApi.Store.key(libraryUri, id));
        }
    }

    /** The item's images changed; the launcher reads them again. */
    public void notifyThumbnailChange(Uri libraryUri, String id) throws CommunicationException {
        store();
    }

    public void disconnect() {
        connected = false;
        api.onDisconnected(this);
    }

    void putItem(Uri sourceUri, Uri libraryUri, PhotoAlbumItem item) {
        synchronized (api.store) {
            final String key = CMSApi.Store.key(libraryUri, item.getId());
            api.store.items.put(key, item);
            api.store.sources.put(key, sourceUri);
            final Set<String> published = api.store.syncs.get(sourceUri);
            if (published != null) {
                published.add(key);
            }
        }
    }

    void removeItem(Uri libraryUri, String id) {
        synchronized (api.store) {
            final String key = CMSApi.Store.key(libraryUri, id);
            api.store.items.remove(key);
            api.store.sources.remove(key);
            api.store.similarities.remove(key);
        }
    }

    void putSimilarities(Uri libraryUri, String id, ItemSimilarities similarities) {
        synchronized (api.store) {
            api.store.similarities.put(CMSApi.Store.key(libraryUri, id), similarities);
        }
    }
}
