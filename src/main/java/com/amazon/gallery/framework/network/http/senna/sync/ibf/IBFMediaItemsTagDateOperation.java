/*
 * Extends the per-album IBF media item sync so that, after the base class applies a decoded
 * difference, the album tag's sort date is recomputed from the tag's current media items. The tag
 * is added to the returned change list when that date changed. When the base doSync falls back to
 * a full sync, a cold-boot tag-date operation does this work instead, receiving the same notify
 * flag and the isColdBoot flag that populateBuilder set. Callers set shouldNotify before get() so
 * that it reaches either path.
 */
package com.amazon.gallery.framework.network.http.senna.sync.ibf;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.sync.coldboot.ColdSyncMediaItemsTagDateOperation;
import com.amazon.onelens.serialization.ClientSyncContext;

import java.util.List;

/**
 * IBF media item sync that also keeps the sort date of the synced tag up to date.
 */
public class IBFMediaItemsTagDateOperation extends IBFSyncMediaItemsOperation {
    private static final String TAG = IBFMediaItemsTagDateOperation.class.getName();
    /**
     * Passed both to updateSortDateForTag and to the cold-boot delegate; it defaults to true and
     * is changed only through setShouldNotify.
     */
    private boolean shouldNotify = true;

    public IBFMediaItemsTagDateOperation(ObjectID albumId, NetworkExecutor networkExecutor,
                                         RestClient restClient, MediaItemDao mediaItemDao,
                                         TagDao tagDao, CoverIdWarehouse coverIdWarehouse) {
        super(albumId, networkExecutor, restClient, mediaItemDao, tagDao, coverIdWarehouse);
    }

    @Override
    public final List<Persistable> applyIBFSync(ClientSyncContext syncContext, ObjectID albumId) {
        GLogger.d(TAG, "apply sync for %s", albumId.toString());
        // The base call first writes the media and tag change lists to the DAOs, so the item query
        // below sees the album's contents after the sync.
        List<Persistable> result = super.applyIBFSync(syncContext, albumId);
        Tag tagToUpdate = tagDao.getTagById(albumId);
        // When the album tag is not in the local database, the date update is skipped and the base
        // result is returned unchanged.
        if (tagToUpdate != null) {
            MediaItemCollection itemsForTag = mediaItemDao.getItemsByTag(tagToUpdate);
            List<MediaItem> mediaItems = itemsForTag.getMediaItems();
            boolean changedDate = tagDao.updateSortDateForTag(tagToUpdate, mediaItems, shouldNotify);
            // The contains check keeps the tag from appearing twice when the base result already
            // holds it among the applied tag changes.
            if (changedDate && !result.contains(tagToUpdate)) {
                result.add(tagToUpdate);
            }
        }
        return result;
    }

    @Override
    protected final List<Persistable> doNormalSync() throws TerminalException {
        // Reached only from doSync's DifferenceTooLargeException handler, after populateBuilder
        // has run, so isColdBoot already says whether the album had no local items.
        ColdSyncMediaItemsTagDateOperation delegateOperation = new ColdSyncMediaItemsTagDateOperation(albumId,
                networkExecutor, restClient, mediaItemDao, tagDao, coverIdWarehouse, isColdBoot);
        delegateOperation.setShouldNotify(shouldNotify);
        return delegateOperation.get();
    }

    /**
     * Takes effect only if called before get(), since both applyIBFSync and doNormalSync read the
     * flag while the sync runs.
     */
    public final void setShouldNotify(boolean shouldNotify) {
        this.shouldNotify = shouldNotify;
    }
}
