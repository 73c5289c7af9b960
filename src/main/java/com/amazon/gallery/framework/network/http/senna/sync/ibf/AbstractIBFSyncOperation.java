package com.amazon.gallery.framework.network.http.senna.sync.ibf;

import android.os.SystemClock;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.ibf.IBFApplier;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.InvalidSessionCounterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.sync.SyncOperation;
import com.amazon.onelens.serialization.ClientSyncContext;
import com.amazon.onelens.serialization.DifferenceTooLargeException;
import com.amazon.onelens.serialization.ProtocolVersion;
import com.amazon.onelens.serialization.SyncContextBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base for syncs that reconcile local data with the server by exchanging invertible Bloom filters
 * (IBF). Subclasses supply the local keys, the endpoint, the cold-boot fallback and result
 * logging.
 */
public abstract class AbstractIBFSyncOperation<V> implements SyncOperation<V> {
    private static final String TAG = AbstractIBFSyncOperation.class.getName();

    protected final ObjectID albumId;
    protected MediaItemDao mediaItemDao;
    protected TagDao tagDao;
    protected RestClient restClient;
    protected NetworkExecutor networkExecutor;
    protected CoverIdWarehouse coverIdWarehouse;

    /** Protocol version of the IBF sync. */
    private ProtocolVersion syncVersion;

    /**
     * Delay in milliseconds before the sync starts.
     */
    private int delay = 0;

    /**
     * DAO session counters. doSync compares them with the current values after the network
     * exchange to detect local writes made in the meantime.
     */
    private long mediaRefCount;
    private long tagRefCount;

    @Override
    public final V get() throws TerminalException, TransientException {
        // Unchecked cast. doSync always returns a collection of Persistable, so V has to accept
        // that or callers fail when they use the result.
        return (V) doSync();
    }

    public AbstractIBFSyncOperation(ObjectID albumId, NetworkExecutor networkExecutor,
                                    RestClient restClient, MediaItemDao mediaItems,
                                    TagDao tagDao, CoverIdWarehouse coverIdWarehouse) {
        this.albumId = albumId;
        this.mediaItemDao = mediaItems;
        this.tagDao = tagDao;
        this.restClient = restClient;
        this.networkExecutor = networkExecutor;
        // Counters are read at construction, not at sync start, so a write between construction
        // and get() also causes the IBF result to be dropped.
        this.mediaRefCount = mediaItems.getSessionCount();
        this.tagRefCount = tagDao.getSessionCount();
        this.coverIdWarehouse = coverIdWarehouse;
        // Fixed version. It configures the context builder and is sent as the version number with
        // every request.
        this.syncVersion = ProtocolVersion.V7;
    }

    /**
     * First we fill in our IBF, then we exchange IBF data with senna until the difference between our IBF
     * and the server's IBF can be decoded. The decoded difference is then applied to the local database.
     * If the difference is too large, the operation falls back to a normal (cold boot) sync.
     * @return result of the sync operation.
     * @throws TerminalException
     */
    private Collection<Persistable> doSync() throws TerminalException {
        List<Persistable> result;
        // SystemClock.sleep blocks the calling thread and does not throw on interrupt, so an
        // interrupt during the delay is only noticed later.
        if (delay > 0) {
            SystemClock.sleep(delay);
        }
        NetworkExecutor networkExecutor = NetworkExecutor.getInstance();
        final long start = SystemClock.uptimeMillis();
        try {
            SyncContextBuilder builder = new SyncContextBuilder(syncVersion);
            populateBuilder(builder);
            GLogger.t(TAG, start, "IBF is constructed");
            ClientSyncContext syncContext = builder.buildClientContext();
            // Each round sends one request and decodes one response. The loop ends when the state
            // is done, which is SUCCEEDED here, or by an exception such as one from
            // validateIBFSize.
            while (!syncContext.isProtocolDone()) {
                byte[] requestPayload = syncContext.getNextMarshalledRequest();
                RestClient.Operation<byte[]> operation = getSennaOperation(syncVersion.getVersionNumber(), requestPayload);
                byte[] resultPayload = networkExecutor.execute(operation);
                syncContext.processMarshalledResponse(resultPayload);
            }
            GLogger.t(TAG, "IBF network sync is completed");
            // if the session counters changed, the local database was modified during the sync,
            // so this result is dropped
            long currentMediaDaoCount = mediaItemDao.getSessionCount();
            long currentTagDaoCount = tagDao.getSessionCount();
            if (currentMediaDaoCount != mediaRefCount || currentTagDaoCount != tagRefCount) {
                // Reference counters are refreshed so a later call on this object compares against
                // the new state.
                mediaRefCount = currentMediaDaoCount;
                tagRefCount = currentTagDaoCount;
                throw new InvalidSessionCounterException();
            }
            // apply the sync content
            result = applyIBFSync(syncContext, albumId);
            GLogger.t(TAG, "IBF result of %d is applied", result.size());
        } catch (DifferenceTooLargeException e) {
            GLogger.i(TAG, "Caught a DifferenceTooLargeException falling back to cold boot");
            result = doNormalSync();
            mediaItemDao.cleanUpOrphanedMediaItems();
        } catch (InvalidSessionCounterException e) {
            GLogger.i(TAG, "Invalid Session Count!: mediaDao: %d  tagDao %d", mediaRefCount, tagRefCount);
            result = Collections.emptyList();
        } catch (InterruptedException e) {
            GLogger.i(TAG, "Thread interrupted, cancel this IBF sync");
            Thread.currentThread().interrupt();
            result = Collections.emptyList();
        }
        return result;
    }

    protected abstract RestClient.Operation<byte[]> getSennaOperation(int protocolVersion, byte[] requestPayload) throws InvalidParameterException;

    protected abstract List<Persistable> doNormalSync() throws TerminalException;

    protected abstract void logIBFResult(ChangeList<MediaItem> mediaItemChanges, ChangeList<Tag> tagChanges);

    protected abstract void populateBuilder(SyncContextBuilder builder) throws DifferenceTooLargeException, InterruptedException;

    /**
     * Apply the IBF sync result.
     * @param syncContext - context of the sync
     * @param albumId - id of the album the sync is applied to
     * @return List<Persistable> of modified media items and collections
     */
    public List<Persistable> applyIBFSync(ClientSyncContext syncContext, ObjectID albumId) {
        IBFApplier applier = new IBFApplier(albumId, mediaItemDao, tagDao);
        // Only a fully decoded difference may be applied; applyDifference throws
        // IllegalStateException otherwise.
        syncContext.applyDifference(applier);

        ChangeList<MediaItem> mediaItemChangeList = applier.getModifiedMediaItemList();
        mediaItemDao.applyChangeList(mediaItemChangeList);
        ChangeList<Tag> tagChangeList = applier.getModifiedTagList();
        tagDao.applyChangeList(tagChangeList, true);
        Set<Tag> tagWithNewContents = applier.getTagsWithNewContent();
        // Tags that received new content are marked NEW_CONTENT and saved together after both
        // change lists are applied.
        for (Tag tag : tagWithNewContents) {
            tag.setProperty(TagProperty.NEW_CONTENT);
        }
        tagDao.save(tagWithNewContents, true);

        Set<Tag> allTagChanges = tagChangeList.getAllChangeLists();
        Set<MediaItem> allMediaChangges = mediaItemChangeList.getAllChangeLists();

        // Media changes come first, then tag changes. The list must stay mutable because
        // subclasses append to it.
        List<Persistable> aggregatedChangeList = new ArrayList<>();
        aggregatedChangeList.addAll(allMediaChangges);
        aggregatedChangeList.addAll(allTagChanges);

        //check to remove any media items not in any collection
        mediaItemDao.cleanUpOrphanedMediaItems();

        this.logIBFResult(mediaItemChangeList, tagChangeList);
        return aggregatedChangeList;
    }
}
