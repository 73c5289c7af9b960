/*
 * Syncs the media items of one album. It loads the locally synced items of the album tag into an
 * IBF builder, exchanges it with the server through the album-scoped syncIBFMediaItems request,
 * and lets the base class apply the decoded difference. populateBuilder throws
 * DifferenceTooLargeException when the album tag is missing or has no items locally, or when a
 * non-ALL tag has no cover, which sends the base class to doNormalSync. In the no-items case it
 * first sets isColdBoot, so the cold-boot delegate is told that there was no local content. A
 * static counter numbers each run in the customer event logs.
 */
package com.amazon.gallery.framework.network.http.senna.sync.ibf;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.ibf.IBFUtility;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.sync.coldboot.ColdSyncMediaItemsOperation;
import com.amazon.onelens.serialization.DifferenceTooLargeException;
import com.amazon.onelens.serialization.SyncContextBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class IBFSyncMediaItemsOperation extends AbstractIBFSyncOperation<Persistable> {

    /**
     * Shared by all instances and incremented once per populateBuilder call. The start and
     * completion lines of one run show the same number unless another run starts in between.
     */
    private static final AtomicInteger opCount = new AtomicInteger(0);
    /**
     * Set to true only when the album had no local items; it is protected so the tag-date subclass
     * can pass it to its own cold-boot delegate.
     */
    protected boolean isColdBoot = false;

    public IBFSyncMediaItemsOperation(ObjectID albumId, NetworkExecutor networkExecutor,
                                      RestClient restClient, MediaItemDao mediaItems,
                                      TagDao tagDao, CoverIdWarehouse coverIdWarehouse) {
        super(albumId, networkExecutor, restClient, mediaItems, tagDao, coverIdWarehouse);
    }

    /**
     * Import all synced mediaItems in album with albumId to the builder
     * @param builder - the instance of SyncContextBuilder to fill.
     * @throws DifferenceTooLargeException when there is no local content or no cover photo
     */
    @Override
    protected final void populateBuilder(SyncContextBuilder builder)
            throws DifferenceTooLargeException, InterruptedException {
        opCount.incrementAndGet();
        // Stays null when the album tag is unknown locally, and the check below treats that the
        // same as an album with no items.
        List<MediaItem> mediaItems = null;
        Tag tag = tagDao.getTagById(albumId);
        MediaItemCollection collection = null;
        if (tag != null) {
            collection = mediaItemDao.getItemsByTag(tag);
            mediaItems = collection.getMediaItems();
        }
        GLogger.logCustomerEvent("IBFSyncMediaItemsOperation(%d) started for %s which currently has %d media items.",
                opCount.get(), albumId,  mediaItems != null ? mediaItems.size() : 0);
        try {
            // For example, a tag with zero items, or no tag at all, sets isColdBoot to true before
            // the throw, and doSync then calls doNormalSync with that flag.
            if (mediaItems == null || mediaItems.isEmpty()) {
                isColdBoot = true;
                throw new DifferenceTooLargeException("No local content");
            }
            // The tag cannot be null here, because a non-empty item list only comes from a found
            // tag. The ALL tag is exempt from the cover requirement; any other tag without a cover
            // forces a full sync even when it has local items.
            if (tag.getType() != TagType.ALL && tag.getCoverId() == null) {
                // An IBF sync is impossible without a cover photo
                throw new DifferenceTooLargeException("No cover photo");
            }
            ObjectID tagId = tag.getObjectId();
            for (MediaItem item : collection.getMediaItems()) {
                // Thread.interrupted() clears the interrupt flag; doSync catches the
                // InterruptedException, sets the flag again and returns an empty result, so a
                // cancelled run applies nothing.
                if(Thread.interrupted()){
                    throw new InterruptedException("IBF sync Thread interrupted");
                }
                // Only items in the SYNCED state enter the filter, each converted to an IBF record
                // that carries just this album's tag id.
                if (item.getSyncState() == SyncState.SYNCED) {
                    builder.addMedia(IBFUtility.mediaItemToIBFMediaSingleTag(item, tagId));
                }
            }
        } finally {

        }
    }

    @Override
    protected final RestClient.Operation<byte[]> getSennaOperation(int protocolVersion, byte[] requestPayload)
            throws InvalidParameterException {
        // Each payload is sent together with the album id, unlike the tag sync request, which
        // takes no id.
        return restClient.syncIBFMediaItems(protocolVersion, albumId, requestPayload);
    }

    @Override
    protected List<Persistable> doNormalSync() throws TerminalException {
        // Called from doSync after a DifferenceTooLargeException, after which the base class
        // removes orphaned media items. Left non-final, and overridden by the tag-date subclass.
        ColdSyncMediaItemsOperation delegateOperation = new ColdSyncMediaItemsOperation(albumId,
                networkExecutor, restClient, mediaItemDao, tagDao, coverIdWarehouse, isColdBoot);
        return delegateOperation.get();
    }

    @Override
    protected final void logIBFResult(ChangeList<MediaItem> mediaItemChangeList,
                                      ChangeList<Tag> tagChangeList) {
        // Runs last in applyIBFSync, after orphaned items are cleaned up, so the per-type cloud
        // counts reflect the database after the difference. Only the media change numbers are
        // logged; the tag change list is ignored here.
        Map<MediaType, Integer> result = mediaItemDao.getCloudCountByType();
        GLogger.logCustomerEvent("IBFSyncMediaItemsOperation(%d) completed. Local database content is %s" +
                        ". Last IBF difference is %s.", opCount.get(), result.toString(),
                mediaItemChangeList.getChangeNumbers());
    }
}
