/*
 * Extends the media-item sync so that, after the inherited cleanup and logging in after(), the
 * tag's sort date is recomputed from the media items parsed during the sync. Whether that update
 * notifies is controlled by a flag, which must be set before after() runs.
 */
package com.amazon.gallery.framework.network.http.senna.sync.coldboot;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;

public class ColdSyncMediaItemsTagDateOperation extends ColdSyncMediaItemsOperation
{
    private static final String TAG = ColdSyncMediaItemsTagDateOperation.class.getName();
    
    /**
     * Passed straight to updateSortDateForTag; defaults to true unless setShouldNotify changes it.
     */
    boolean shouldNotify = true;
    
    
    public ColdSyncMediaItemsTagDateOperation(ObjectID albumId, NetworkExecutor executor, RestClient restClient,
            MediaItemDao databaseAdapter, TagDao tagDao, CoverIdWarehouse coverIdWarehouse, boolean coldBoot)
    {
        super(albumId, executor, restClient, databaseAdapter, tagDao, coverIdWarehouse, coldBoot);
    }
    
    /**
     * Also updates the sort date of the tag from the last page of media items.
     */
    @Override
    public final void after() {
        super.after();
        // The list is only assigned in onSuccess, so it stays null when no page arrived, and the
        // sort date is then left untouched.
        if (mediaItems != null) {
            tagDao.updateSortDateForTag(tag, mediaItems, shouldNotify);
        }
    }

    public final void setShouldNotify(boolean shouldNotify) {
        this.shouldNotify = shouldNotify;
    }
}
