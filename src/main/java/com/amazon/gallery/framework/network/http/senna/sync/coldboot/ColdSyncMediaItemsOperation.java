package com.amazon.gallery.framework.network.http.senna.sync.coldboot;

import android.os.SystemClock;
import android.util.Log;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.JSONUtils;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.ResumeHandle;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the media items of one tag page by page. Each item is given that tag and persisted. Cold
 * boot replaces the item's tags; warm boot adds to them.
 */
public class ColdSyncMediaItemsOperation extends AbstractColdSyncOperation {
    private static final String TAG = ColdSyncMediaItemsOperation.class.getName();

    /**
     * Counts the operations started, for logging.
     */
    private static final AtomicInteger opCounter = new AtomicInteger(0);

    /**
     * The database used to persist response results
     */
    protected MediaItemDao mediaItemDao;

    /**
     * The Rest client used to make the call
     */
    protected RestClient restClient;

    /**
     * If this is a cold boot or not.
     */
    protected final boolean coldBoot;

    /**
     * The tag who is getting the list of media items
     */
    protected Tag tag;

    protected TagDao tagDao;

    protected List<MediaItem> mediaItems;

    /**
     * The total number of media items received.
     */
    protected int counter = 0;

    /**
     * The total number of photos received.
     */
    private int photoCounter = 0;

    /**
     * The total number of videos received.
     */
    private int videoCounter = 0;

    /**
     * The ResumeHandle used to page through the requests.
     */
    private ResumeHandle resumeHandle = null;

    /**
     * List of updated media items.
     */
    protected List<Persistable> updatedMediaItems = new ArrayList<Persistable>();

    public ColdSyncMediaItemsOperation(ObjectID albumId, NetworkExecutor executor, RestClient restClient,
                                       MediaItemDao databaseAdapter, TagDao tagDao, CoverIdWarehouse coverIdWarehouse, boolean coldBoot) {
        super(albumId, executor, coverIdWarehouse);
        this.restClient = restClient;
        this.mediaItemDao = databaseAdapter;
        this.coldBoot = coldBoot;
        this.tagDao = tagDao;
        // This may be null if the tag is not in the local database. get() then throws before any
        // request is made.
        this.tag = tagDao.getTagById(albumId);
    }

    @Override
    protected final RestClient.PagedOperation<JSONObject> getPagedOperation() throws InvalidParameterException {
        // The plain request is used only while no resume handle is held.
        return resumeHandle == null ? this.restClient.getMediaItemsOperation(this.tag)
                : this.restClient.getMediaItemsResumableOperation(this.tag, resumeHandle);
    }

    /**
     * Parses a page of media items, tags them and persists them.
     */
    @Override
    public final void onSuccess(Object result) {
        List<JSONObject> responseMediaItems = (List<JSONObject>) result;
        long timestamp = SystemClock.uptimeMillis();

        // This counts every received item, including ones that later fail to parse, so it can
        // exceed the number persisted.
        counter += responseMediaItems.size();

        // build a list of MediaItem
        mediaItems = new ArrayList<MediaItem>(responseMediaItems.size());
        MediaItem mediaItem;
        for (JSONObject responseMediaItem : responseMediaItems) {
            try {
                mediaItem = JSONUtils.jsonToMediaItem(mediaItemDao, responseMediaItem, coldBoot);
                if (coldBoot) {
                    // for cold boot, we do not read the current tags and just replace the tag
                    // of the object
                    mediaItem.setTags(Collections.<Tag>singleton(tag));
                } else {
                    // for warm boot, we read the current tags and update them
                    Set<Tag> tags = mediaItem.getTags();
                    // The tag is added to the item's current tags rather than replacing them.
                    tags.add(tag);
                }
                mediaItems.add(mediaItem);

                // Types other than VIDEO and PHOTO are still persisted, but neither counter counts
                // them.
                switch (mediaItem.getType()) {
                    case VIDEO:
                        videoCounter++;
                        break;
                    case PHOTO:
                        photoCounter++;
                        break;
                }
            } catch (JSONException e) {
                // A malformed item is logged and skipped; the rest of the page is still saved.
                Log.e(TAG, "JSON exception occured while parsing JSONMediaItem: " + responseMediaItem.toString(), e);
            } catch (ParseException e) {
                Log.e(TAG, "Parse exception occured while parsing MediaItem: " + responseMediaItem.toString(), e);
            }
        }
        GLogger.t(TAG, timestamp, "#onSuccess page of media items size %d of %d is parsed", mediaItems.size(),
                counter);
        if (coldBoot) {
            // The cold-boot save also takes the tag the page belongs to.
            mediaItemDao.saveCloudFieldsForColdBoot(tag, mediaItems);
        } else {
            mediaItemDao.saveCloudFields(mediaItems, true);
        }
        GLogger.t(TAG, "#onSuccess page of media items size %d is persisted", mediaItems.size());

        if (resumeHandle != null) {
            resumeHandle.isFirstPage = false;
        }
    }

    public final void setResumeHandle(ResumeHandle resumeHandle) {
        this.resumeHandle = resumeHandle;
    }

    /**
     * Returns the list of updated media items.
     */
    @Override
    protected final List<Persistable> getUpdatedIds() {
        return updatedMediaItems;
    }

    @Override
    public final void before() {
        opCounter.incrementAndGet();
    }

    @Override
    public void after() {
        // Runs once, after all pages have been saved.
        mediaItemDao.cleanupTagMembership(tag);
        GLogger.logCustomerEvent(
                "ColdSyncMediaItemsOperation(%d) received %d media items. " + "Persisted %d photos and %d videos.",
                opCounter.get(), counter, photoCounter, videoCounter);
    }

    @Override
    public final List<Persistable> get() throws TerminalException {

        if (tag == null) {
            // Failing here stops the whole operation before any page is requested.
            throw new TerminalException("Can't find the tag " + albumId + " in the database for the cold sync");
        }

        // The all-photos tag gets no cover fetch.
        if (tag.getType() != TagType.ALL) {

            // Download the cover for every tag except the all-photos one
            MediaItem cover = coverIdWarehouse.fetchCoverFromNetworkBlocking(tag.getObjectId(), false);

            if (cover != null) {
                tag.setCoverId(cover.getObjectId());
                // Save without notifying.
                tagDao.save(tag, false);
            }
        }
        // The cover is fetched and saved before the media item pages are synced.
        return super.get();
    }
}
