package com.amazon.gallery.framework.network.http.senna.sync.coldboot;

import android.os.SystemClock;
import android.util.Log;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagDaoChangeList;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagSqliteImpl;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.http.JSONUtils;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ColdSyncTagsOperation requests all the Tags of the customer from the cloud,
 * fetches their cover photos and persists both.
 */
public class ColdSyncTagsOperation extends AbstractColdSyncOperation {

    private static final String TAG = ColdSyncTagsOperation.class.getName();
    
    /**
     * Counts the operations started, for logging.
     */
    private static final AtomicInteger opCount = new AtomicInteger(0);

    /** 
     * The tag dao is used by this operation to persist the albums that we receive from the response
     */
    protected TagDao tagDao;

    /**
     * The media item dao is used by this operation to persist media items.
     * Here it is used to save cover photos
     */
    protected MediaItemDao mediaItemDao;

    /** 
     * The rest client is used to communicate and execute the rest calls.
     */
    protected RestClient restClient;

    /**
     * This value stores the number of tags persisted during the operation.
     */
    private int persistedCount = 0;

    /**
     * This value stores the number of albums received during the operation.
     */
    private int receivedCount = 0;

    /**
     * List of updatedTags.
     */
    protected List<Persistable> updatedTags = new ArrayList<Persistable>();

    /**
     * Set to the seconds since the epoch at construction.
     */
    protected long revisionId;

    public ColdSyncTagsOperation(NetworkExecutor networkExecutor, RestClient
            restClient, MediaItemDao mediaItemDao, TagDao tagDao, CoverIdWarehouse coverIdWarehouse) {
        super(ObjectID.getRoot(), networkExecutor, coverIdWarehouse);
        this.revisionId = System.currentTimeMillis() / 1000;
        this.tagDao = tagDao;
        this.mediaItemDao = mediaItemDao;
        this.restClient = restClient;
        // Collects the tag changes from every page so after() can notify them all at once.
        changeList = new TagDaoChangeList();
    }

    private Tag allPhotosTag;

    private TagDaoChangeList changeList;

    /**
     * Parses and persists a page of tags together with their cover photos.
     */
    @Override
    public final void onSuccess(Object result) {
        List<JSONObject> albumsAsJson = (List<JSONObject>) result;
        // An empty page returns early and leaves the counters and covers untouched.
        if (albumsAsJson.isEmpty()) {
            return;
        }

        // This counts every received album, including unparseable ones and the all-photos tag.
        // Only the tags saved from the set below count as persisted.
        receivedCount += albumsAsJson.size();
        long timestamp = SystemClock.uptimeMillis();

        final Set<Tag> tags = new HashSet<Tag>();
        final Set<ObjectID> tagIds = new HashSet<ObjectID>();

        for (JSONObject object : albumsAsJson) {
            try {
                // The cast assumes jsonToTag returns a TagSqliteImpl. Any other type throws
                // ClassCastException, which is not caught here.
                TagSqliteImpl tag = (TagSqliteImpl) JSONUtils.jsonToTag(tagDao, object);
                tag.setProperty(TagProperty.CLOUD);

                // if we have all photos, just persist it now.
                if (tag.getType() == TagType.ALL) {
                    // The all-photos tag is saved at once, without a cover fetch, and kept for
                    // getUpdatedIds. A later page containing it again replaces it.
                    allPhotosTag = tag;
                    tagDao.save(tag, false);
                } else {
                    // Held in sets, so tags or ids that are equal within one page collapse to a
                    // single entry.
                    tags.add(tag);
                    tagIds.add(tag.getObjectId());
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSONException while pulling albumId from List Albums response", e);
            } catch (ParseException e) {
                Log.w(TAG, "ParseException while pulling albumId from List Albums response", e);
            }
        }

        // The size logged excludes the all-photos tag and any albums that failed to parse.
        GLogger.t(TAG, timestamp, "#onSuccess page of album size %d is parsed", tagIds.size());

        // Fetch cover photos and store them in the database.
        Map<ObjectID, MediaItem> coverMap = this.coverIdWarehouse.fetchCoversFromNetworkBlocking(tagIds, false);
        GLogger.t(TAG, "#onSuccess page of albums: cover photos retrieved");
        // When no cover map is returned, the tags are still saved, just without cover ids.
        if (coverMap != null) {
            List<MediaItem> covers = new ArrayList<MediaItem>();
            // for each of the tags, mark cover id.
            for (Tag tag : tags) {
                MediaItem cover = coverMap.get(tag.getObjectId());
                if (cover != null) {
                    tag.setCoverId(cover.getObjectId());
                    covers.add(cover);
                }
            }

            for (MediaItem cover : covers) {
                // Covers are marked SYNCED before they are saved.
                cover.setSyncState(SyncState.SYNCED);
            }

            mediaItemDao.saveCloudFields(covers, false);
            GLogger.t(TAG, "#onSuccess page of albums: cover photos are persisted");
        }

        // persist the tags.
        TagDaoChangeList modified = tagDao.save(tags, false);

        this.changeList.addAll(modified);
        updatedTags.addAll(modified.modifiedTags);
        // Adds every saved tag, not only the ones reported as modified.
        persistedCount += tags.size();
        GLogger.t(TAG, "#onSuccess page of albums: tags are persisted");
    }

    /**
     * Returns the paged operation listing the tags.
     */
    @Override
    protected RestClient.PagedOperation<JSONObject> getPagedOperation() throws InvalidParameterException {
        return this.restClient.getTagsOperation();
    }

    /**
     * Things we should do, before the start of the operations.
     */
    @Override
    public final void before() {
        opCount.incrementAndGet();
        // Runs before any page is requested or saved.
        this.tagDao.updateTagSyncRevision();
    }

    /**
     * Things we should do after completion of the operations:
     * notify the collected tag changes and clean up the old tags.
     */
    @Override
    public final void after() {
        // Notifies the collected changes before old tags are cleaned up.
        this.tagDao.notify(changeList);
        this.tagDao.cleanupOldTags();
        GLogger.logCustomerEvent("ColdSyncTagsOperation(%d) persisted %d of %d received collections.",
                opCount.get(), persistedCount, receivedCount);
    }

    @Override
    protected final List<Persistable> getUpdatedIds() {
        if (allPhotosTag != null) {
            // Inserts the all-photos tag at the front of the same list on every call.
            updatedTags.add(0, allPhotosTag);
        }

        return updatedTags;
    }
}
