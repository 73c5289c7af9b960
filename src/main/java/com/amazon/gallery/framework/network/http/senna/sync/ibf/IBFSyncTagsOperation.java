/*
 * Syncs tag metadata across the whole library. It loads every cloud tag of the ALBUM, ALL, SOURCE
 * and FOLDER types into the IBF builder as folder records, runs the exchange through syncIBFTags
 * under the root object id, and lets the base class apply the decoded tag difference. When no
 * cloud tags of any of these four types exist locally, populateBuilder throws
 * DifferenceTooLargeException, and the base class falls back to ColdSyncTagsOperation. A static
 * counter numbers each run in the start and completion log events.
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
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.sync.coldboot.ColdSyncTagsOperation;
import com.amazon.onelens.serialization.DifferenceTooLargeException;
import com.amazon.onelens.serialization.SyncContextBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Operation to sync tags metadata by using an invertible bloom filter over all cloud tags
 */
public class IBFSyncTagsOperation extends AbstractIBFSyncOperation<Persistable> {

    private static final String TAG = IBFSyncTagsOperation.class.getName();
    /**
     * Separate from the media item operation's counter, so tag runs and media runs are numbered
     * independently of each other.
     */
    private static final AtomicInteger opCount = new AtomicInteger(0);

    public IBFSyncTagsOperation(NetworkExecutor networkExecutor, RestClient restClient,
                                MediaItemDao mediaItems, TagDao tagDao, CoverIdWarehouse coverIdWarehouse) {
        // Uses the root object id because this sync covers the whole library rather than one
        // album; doSync passes it as the album id to applyIBFSync and from there to the
        // IBFApplier.
        super(ObjectID.getRoot(), networkExecutor, restClient, mediaItems, tagDao, coverIdWarehouse);
    }

    /**
     * Import all cloud albums, all-tags, sources and folders into the builder
     * @param builder - the instance of SyncContextBuilder to fill.
     * @throws DifferenceTooLargeException when there are no local cloud tags
     */
    @Override
    protected final void populateBuilder(SyncContextBuilder builder)
            throws DifferenceTooLargeException {
        opCount.incrementAndGet();
        // Each query is limited to tags with the CLOUD property, so tags without it never enter
        // the filter.
        List<Tag> undoneTags = tagDao.getTagsByProperty(TagType.ALBUM, TagProperty.CLOUD);
        List<Tag> allTags = tagDao.getTagsByProperty(TagType.ALL, TagProperty.CLOUD);
        List<Tag> sourceTags = tagDao.getTagsByProperty(TagType.SOURCE, TagProperty.CLOUD);
        List<Tag> folders = tagDao.getTagsByProperty(TagType.FOLDER, TagProperty.CLOUD);
        // The logged count is only the number of FOLDER tags, not the total of all four lists.
        GLogger.logCustomerEvent("IBFSyncTagsOperation(%d) started. Current number of cloud collections in local database is %d",
                opCount.get(), folders.size());
        try {
            // The fallback happens only when all four lists are empty; a single cloud tag of any
            // of these types is enough to attempt the IBF exchange.
            if (undoneTags.isEmpty() && allTags.isEmpty()
                    && sourceTags.isEmpty() && folders.isEmpty()) {
                // Without these tags we cannot even perform an IBF Sync
                throw new DifferenceTooLargeException("No local content");
            }
            // All four lists use the same tagToIBFFolder conversion and go into one builder, in
            // the order album, all, source, folder.
            for (Tag tag : undoneTags) {
                builder.addFolder(IBFUtility.tagToIBFFolder(tag));
            }
            for (Tag tag : allTags) {
                builder.addFolder(IBFUtility.tagToIBFFolder(tag));
            }
            for (Tag tag : sourceTags) {
                builder.addFolder(IBFUtility.tagToIBFFolder(tag));
            }
            for (Tag tag : folders) {
                builder.addFolder(IBFUtility.tagToIBFFolder(tag));
            }
        } finally {

        }
    }

    @Override
    protected final RestClient.Operation<byte[]> getSennaOperation(int protocolVersion, byte[] requestPayload)
            throws InvalidParameterException {
        // Unlike the media item request, no album id is sent, which matches the root id this
        // operation was built with.
        return restClient.syncIBFTags(protocolVersion, requestPayload);
    }

    @Override
    protected final List<Persistable> doNormalSync() throws TerminalException {
        // Runs only after doSync catches DifferenceTooLargeException, and the base class then
        // removes orphaned media items. Unlike the media item fallback, it takes no album id and
        // no cold-boot flag.
        ColdSyncTagsOperation delegateOperation = new ColdSyncTagsOperation(networkExecutor,
                restClient, mediaItemDao, tagDao, coverIdWarehouse);
        return delegateOperation.get();
    }

    @Override
    protected final void logIBFResult(ChangeList<MediaItem> mediaItemChangeList,
                                      ChangeList<Tag> tagChangeList) {
        // Queries the database again after the difference has been applied, so this count can
        // differ from the FOLDER count logged at the start. Only the tag change numbers are logged
        // here.
        int collectionsNumber = tagDao.getTagsByProperty(TagType.FOLDER, TagProperty.CLOUD).size();
        Map<MediaType, Integer> result = mediaItemDao.getCloudCountByType();
        GLogger.logCustomerEvent("IBFSyncTagsOperation(%d) completed. Local database collections number: %d" +
                ". MediaItems: %s. Last IBF difference is %s", opCount.get(), collectionsNumber, result.toString(),
                tagChangeList.getChangeNumbers());
    }
}
