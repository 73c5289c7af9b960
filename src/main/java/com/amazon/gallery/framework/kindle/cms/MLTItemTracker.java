/*
 * Builds the launcher's suggestion list from two sources: the recent-albums table in the CMS
 * database, then every album tag sorted by date, newest first. Each album becomes an MLTItem whose
 * image comes from the image store. The second method checks the same table against the carousel's
 * capacity; when the table is short, it queues a request for the all-photos container through the
 * CMS client.
 */
package com.amazon.gallery.framework.kindle.cms;

import android.net.Uri;

import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.tags.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses the albums the launcher shows as "more like this" beside the carousel's item, and fills
 * the carousel when nothing was put on it.
 */
public class MLTItemTracker {

    /**
     * The most albums shown beside an item.
     */
    private static final int MAX_MLT_ITEMS = 12;

    private final CMSClient cmsClient;
    private final TagDao tagDao;
    private final CMSDB db;
    private final CMSImageStore imageStore;

    public MLTItemTracker(CMSClient cmsClient, TagDao tagDao, CMSDB db, CMSImageStore imageStore) {
        this.cmsClient = cmsClient;
        this.tagDao = tagDao;
        this.db = db;
        this.imageStore = imageStore;
    }

    /**
     * The albums last put on the carousel, then the newest, each with its thumbnail, without the
     * album itself. None when images are not to be made (storeCache false).
     */
    public final Set<MLTItem> getMLTItems(ObjectID albumId, boolean storeCache) {
        if (!storeCache) {
            return Collections.emptySet();
        }
        final List<Tag> albums = new ArrayList<Tag>();
        // Asks the table for at most 12 rows, in the order of its key set. Ids whose tag no longer
        // exists are dropped.
        for (CMSObjectID recent : db.getAlbumsInRecentAlbumsTable(MAX_MLT_ITEMS).keySet()) {
            final Tag album = tagDao.getTagById(ObjectID.parseString(recent.albumId));
            if (album != null) {
                albums.add(album);
            }
        }
        // The newest albums are added after the recent ones, so an album found in both appears
        // twice in the list. The LinkedHashSet below keeps its first, recent position, because
        // MLTItem equality compares the id only.
        for (Tag album : tagDao.getTags(new SortOrder("sort_date", SortOrder.Order.DESC))) {
            // Only tags whose type is in ALBUM_TYPES count; other tag kinds are skipped.
            if (KindleCMSClient.ALBUM_TYPES.contains(album.getType())) {
                albums.add(album);
            }
        }

        final Set<MLTItem> items = new LinkedHashSet<MLTItem>();
        for (Tag album : albums) {
            // Checked before each album, so the result never holds more than 12 items. Duplicates
            // don't grow the set, so they don't use up the limit.
            if (items.size() == MAX_MLT_ITEMS) {
                break;
            }
            // Leaves out the album the suggestions are shown beside.
            if (!album.getObjectId().equals(albumId)) {
                final CMSObjectID id = CMSObjectID.getCMSItemID(album.getObjectId());
                final File thumb = imageStore.getThumbImage(null, id, album.getCustomCoverId(), cmsClient, false);
                // An album without a thumbnail is left out, and the next album takes its place.
                if (thumb != null) {
                    items.add(new MLTItem(id, album.getLabel(), Uri.fromFile(thumb)));
                }
            }
        }
        return items;
    }

    /**
     * Puts the newest photos on the carousel while fewer albums than it holds were put there.
     */
    public final void checkRecentAlbumsCountAndPreloadWithAlbums() {
        final int max = CMSRequestHandler.getMaxAlbumsInCarousel();
        // For example, with room for 5 on the carousel and 3 recent albums the request is queued;
        // with 5 recent albums it is not.
        if (db.getAlbumsInRecentAlbumsTable(max).size() < max) {
            cmsClient.addContainerCallBackQueueRequest(CMSContainer.ALL_PHOTOS);
        }
    }
}
