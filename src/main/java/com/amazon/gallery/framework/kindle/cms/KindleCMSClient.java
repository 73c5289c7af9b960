/*
 * Connects the app's albums to the launcher's content service. initWithContext wires the database,
 * request handler, image store and tracker into the client, loads the service's caches and
 * subscribes to album and folder tag changes. onTagsChanged then publishes added albums,
 * republishes modified ones and withdraws removed ones with their images. After each change, and
 * once at start, the tracker fills the carousel when too few albums were put on it.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.content.Context;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.dao.tag.TagTagTypeObserver;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.kindle.auth.AuthenticationManager;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The device's client of the launcher's content service: it publishes the cloud albums and the
 * device folders as they change (after a sync, for instance) and fills the carousel with the
 * newest photos while nothing was put on it.
 */
public class KindleCMSClient extends CMSClient implements TagTagTypeObserver {

    /**
     * The kinds of tag published as albums.
     */
    static final Set<TagType> ALBUM_TYPES = EnumSet.of(TagType.ALBUM, TagType.LOCAL_FOLDER);

    private MLTItemTracker mltItemTracker;

    public KindleCMSClient(AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }

    /**
     * Builds the client with its request handler, database, images and "more like this" tracker,
     * registers the handler for the service's callbacks, reloads the carousel and the favourites
     * from the service, and publishes the albums as they change. The application calls this once
     * and registers the client as an account change listener.
     */
    public static KindleCMSClient initWithContext(Context context, AuthenticationManager authenticationManager,
                                                  TagDao tagDao, MediaItemDao mediaItemDao, DiskStore diskStore,
                                                  NetworkStore networkStore) {
        final KindleCMSClient client = new KindleCMSClient(authenticationManager);
        final String user = authenticationManager.getAccountId();
        // The database is opened for "-" when there is no account, because CMSDB hashes the user
        // string for its file name.
        final CMSDB db = new CMSDB(context, user == null ? "-" : user);
        final CMSRequestHandler requestHandler = new CMSRequestHandler();
        requestHandler.initWithContext(context);
        final CMSImageStore imageStore = new CMSImageStore(context, tagDao, mediaItemDao,
                new CMSAsyncTaskRunner(context, mediaItemDao, diskStore, networkStore));
        // The tracker shares the client, the tag DAO, the database and the image store with the
        // client itself.
        client.mltItemTracker = new MLTItemTracker(client, tagDao, db, imageStore);

        // All collaborators are set before initWithContextAndCMSDB and the cache load run.
        // Observers are registered only after that, so tag changes reach a fully set up client.
        client.setTagDao(tagDao);
        client.setMediaItemDao(mediaItemDao);
        client.setCMSImageStore(imageStore);
        client.setMLTItemTracker(client.mltItemTracker);
        client.setCMSConnectionCallBack(requestHandler);
        client.initWithContextAndCMSDB(context, db);
        client.initCMSServerCaches();
        // One registration per tag type, so a change can arrive once for albums and once for
        // device folders.
        for (TagType type : ALBUM_TYPES) {
            tagDao.registerObserver(client, type);
        }
        // Runs once at start, so an empty carousel is filled before any tag change arrives.
        client.checkRecentAlbumsCountAndPreloadWithAlbums();
        return client;
    }

    /**
     * New albums are published, changed ones published again with the date they were put on the
     * carousel, removed ones withdrawn with their images.
     */
    @Override
    public final void onTagsChanged(TagType tagType, ChangeList<Tag> changeList) {
        final Set<Tag> added = changeList.getChangeListForType(ChangeList.ChangeType.ADDED);
        if (!added.isEmpty()) {
            // Added albums go out as one batch; the false argument is passed through to
            // addAlbumsAsync unchanged.
            addAlbumsAsync(false, added.toArray(new Tag[added.size()]));
        }
        for (Tag album : changeList.getChangeListForType(ChangeList.ChangeType.MODIFIED)) {
            updateCarouselItem(album.getObjectId());
        }
        final List<ObjectID> removed = new ArrayList<ObjectID>();
        for (Tag album : changeList.getChangeListForType(ChangeList.ChangeType.REMOVED)) {
            removed.add(album.getObjectId());
        }
        if (!removed.isEmpty()) {
            // The true argument is passed to removeAlbums unchanged for the whole batch; an empty
            // change skips the call.
            removeAlbums(true, removed.toArray(new ObjectID[removed.size()]));
        }
        // The carousel check is submitted to cmsService rather than run on the observer's thread.
        // It runs after the publishing calls above have been issued.
        cmsService.submit(new Runnable() {
            @Override
            public void run() {
                mltItemTracker.checkRecentAlbumsCountAndPreloadWithAlbums();
            }
        });
    }
}
