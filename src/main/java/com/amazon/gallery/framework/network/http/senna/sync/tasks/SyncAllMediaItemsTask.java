/*
 * Syncs the media items of the single ALL tag, finding that tag in the local database or, failing
 * that, fetching it from the server and saving it. If the server returns no albums, or a first
 * album whose type is not ALL, the code clears the static IBFUtility.isMentosAccount flag and
 * throws NonMentoAccountException. run catches that exception. For foreground syncs it switches to
 * an app sync task and keeps it for later runs, and for background syncs it rethrows. Subclasses
 * reuse retrieveAllTagId to set tagId before their own work.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.ibf.IBFUtility;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagSqliteImpl;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.http.JSONUtils;
import com.amazon.gallery.framework.network.http.senna.operations.GetAlbumsOperation;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve all media items that belong to "All" category.
 */
public class SyncAllMediaItemsTask extends SyncMediaItemsTask {
    private static final String TAG = SyncAllMediaItemsTask.class.getName();
    /**
     * Null until a foreground run meets NonMentoAccountException; from then on run goes straight
     * to this task.
     */
    private SyncTask nonMentoSyncTask = null;

    public SyncAllMediaItemsTask(SyncTaskFactory factory, SyncType syncType) {
        // No tag id is known yet; execute fills tagId from the ALL tag before calling the parent.
        super(factory, syncType, null);
        syncKey = SyncKey.ALL;
    }

    @Override
    protected void execute() throws InterruptedException {
        // Without an ALL tag id nothing is synced and execute returns quietly.
        if (retrieveAllTagId()) {
            super.execute();
        }
    }

    @Override
    public void run() {
        try {
            if (nonMentoSyncTask == null) {
                super.run();
            } else {
                nonMentoSyncTask.run();
            }
        } catch (NonMentoAccountException e) {
            // Fall back to the app sync task only for foreground syncs; background syncs rethrow.
            if (syncType.isForeground()) {
                // Passes no listener, so this fallback reports to no callback.
                nonMentoSyncTask = ctx.getAppSyncTask(null, syncType);
                nonMentoSyncTask.run();
            } else {
                throw e;
            }
        }
    }

    /**
     * Find the AlbumType#ALL tag from DB or Senna
     * If found, set to #tagId
     *
     * @return true if the AlbumType#ALL is retrieved, false otherwise.
     */
    protected final boolean retrieveAllTagId() {
        // Returns false only when getAllTag returns null; a NonMentoAccountException from
        // getAllTag passes straight through to the caller.
        boolean albumRetrieved = false;
        final ObjectID id;
        id = getAllTag();
        if (id != null) {
            tagId = id;
            albumRetrieved = true;
        } else {
            GLogger.i(TAG, "Synthetic All album Id is not retrieved and NonMentoAccountException is not thrown. Empty account?");
        }
        return albumRetrieved;
    }

    private ObjectID getAllTag() {
        ObjectID objectID = null;
        List<Tag> tags = ctx.tagDao.getTagsByType(com.amazon.gallery.framework.model.tags.TagType.ALL);
        // Example: with 0 or 2 ALL tags stored, the id is taken from the server instead.
        if (tags.size() == 1) {  // normal case
            objectID = tags.get(0).getObjectId();
        } else {
            GLogger.i(TAG, "%d ALL albums found in database. It can be a cold boot or none mento account.", tags.size());

            List<JSONObject> allJsonObjects;
            try {
                // Any failure of the request, checked or unchecked, ends the lookup with null
                // instead of an exception.
                allJsonObjects = ctx.networkExecutor.execute(ctx.restClient.getAllAlbumOperation());
            } catch (Exception e) {
                GLogger.e(TAG, "Failed to get 'all' album from Senna.", e);
                return null;
            }

            if (allJsonObjects.size() <= 0) {
                // There is no content in cloud. We treat this account as ADrive account.
                GLogger.i(TAG, "Looks like there is no content in cloud. We will treat this account as ADrive one.");
                IBFUtility.isMentosAccount = false;
                throw new NonMentoAccountException();
            }

            // We expect to have only 1 album with type 'All'
            JSONObject allAlbum = allJsonObjects.get(0);
            try {
                // A missing "type" key throws JSONException, which is caught below, so the method
                // returns null without clearing the flag.
                if (allAlbum.get("type").equals(GetAlbumsOperation.AlbumType.ALL.name())) {
                    // Save Album ALL
                    TagSqliteImpl tagAll = (TagSqliteImpl) JSONUtils.jsonToTag(ctx.tagDao, allAlbum);
                    tagAll.setProperty(TagProperty.CLOUD);
                    // Saved with the CLOUD property, so a later call can find it in the database
                    // instead of asking the server.
                    ctx.tagDao.save(tagAll, false);

                    objectID = tagAll.getObjectId();
                    GLogger.i(TAG, "Found the 'All' Album %s", objectID);
                } else {
                    GLogger.i(TAG, "ALL album is not found on Senna. We think this is an ADrive account.");
                    IBFUtility.isMentosAccount = false;
                    throw new NonMentoAccountException();
                }
            } catch (JSONException e) {
                // JSON and parse errors leave objectID null, so retrieveAllTagId logs the missing
                // id and execute skips the sync.
                GLogger.w(TAG, "JSONException while getting 'all' album", e);
            } catch (ParseException e) {
                GLogger.w(TAG, "ParseException while getting 'all' album", e);
            }
        }
        return objectID;
    }

}
