/*
 * Fetches cover photos for tags from the network by running one REST operation through
 * NetworkExecutor, which returns lists of media-item JSON keyed by tag ID. Each list is parsed
 * into MediaItems and sorted newest-first, and the newest item becomes that tag's cover. When
 * saveToDb is set, each tag receives its cover ID, and after the loop the tags and all their
 * parsed items are saved in one batch call each. The single-tag method wraps the batch method and
 * accepts only a result that holds exactly the requested key.
 */
package com.amazon.gallery.framework.network.http.senna;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.JSONUtils;
import com.amazon.gallery.framework.network.http.rest.RestClient;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CoverIdWarehouse {
    private static final String TAG = CoverIdWarehouse.class.getName();
   private final MediaItemDao mediaItemDao;
   private final RestClient restClient;
   private final TagDao tagDao;
   private final NetworkExecutor networkExecutor;
   /**
    * Sorts newest first: with creation times 1000 and 2000, compare(1000-item, 2000-item) returns
    * Long(2000).compareTo(1000) > 0, so the 2000 item comes first.
    */
   private final static Comparator<? super MediaItem> MEDIAITEM_TIMESTAMP_COMPARATOR = new Comparator() {

       @Override
       public int compare(Object lhs, Object rhs) {
           MediaItem item1 = (MediaItem) lhs;
           MediaItem item2 = (MediaItem) rhs;
           return Long.valueOf(item2.getDateCreatedMs())
                      .compareTo(item1.getDateCreatedMs());  //latest date first
       }
    };
   private final Set<ObjectID> waitingList = new LinkedHashSet<ObjectID>();

    public CoverIdWarehouse(RestClient restClient, MediaItemDao mediaItemDao, TagDao tagDao) {
        this.restClient = restClient;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.networkExecutor = NetworkExecutor.getInstance();
    }

    /**
     * Blocks the caller on the network. Tags whose items all fail to parse are left out of the
     * map, and null is returned on a terminal failure or rejected parameters.
     */
    public final Map<ObjectID, MediaItem> fetchCoversFromNetworkBlocking(Set<ObjectID> tagsWithoutCovers,
                                                                          boolean saveToDb) {
        Map<ObjectID, MediaItem> map = null;
        try {
            RestClient.Operation<Map<ObjectID,List<JSONObject>>>
                coverPhotoOperation = restClient.getCoverPhotoOperation(tagsWithoutCovers);
            Map<ObjectID, List<JSONObject>> mediaItems = null;
            try {
                // A terminal failure is logged and swallowed, leaving mediaItems null, so the
                // method returns null rather than an empty map.
                mediaItems = networkExecutor.execute(coverPhotoOperation);
            } catch(TerminalException te) {
                GLogger.ex(TAG, "Can't load cover for " + tagsWithoutCovers, te);
            }
            if (mediaItems == null) {
                return null;
            }

            map = new HashMap<ObjectID,MediaItem>();
            // For each entry, take the latest item as the cover.
            Set<Map.Entry<ObjectID, List<JSONObject>>> entries = mediaItems.entrySet();
            List<Tag> tagList = new ArrayList();
            List<MediaItem> mediaItemList = new ArrayList();
            for(Map.Entry<ObjectID,List<JSONObject>> e : entries) {
                ObjectID tagId = e.getKey();
                List<JSONObject> items = e.getValue();
                List<MediaItem> coverPhotos = parseJSONCovers(items);
                // A tag with no parseable items gets no map entry and is not saved.
                if(!coverPhotos.isEmpty()) {
                    MediaItem coverPhoto = coverPhotos.get(0);
                    map.put(tagId, coverPhoto);
                    if(saveToDb) {
                        Tag tag = tagDao.getTagById(tagId);
                        tag.setCoverId(coverPhoto.getObjectId());
                        tagList.add(tag);
                        // Every parsed item for the tag is saved, not just the cover.
                        mediaItemList.addAll(coverPhotos);
                    }
                }
            }
            if(saveToDb) {
                tagDao.save(tagList, true);
                mediaItemDao.saveCloudFields(mediaItemList, true);
            }
        } catch(InvalidParameterException ipe) {
            GLogger.ex(TAG, "Can't load cover for tag " + tagsWithoutCovers, ipe);
            map = null;
        }
         return map;
    }

    /**
     * Returns the cover for a single tag, or null when the fetch fails or the result does not
     * match the request.
     */
    public final MediaItem fetchCoverFromNetworkBlocking(ObjectID objectID, boolean saveToDb) {
        Map<ObjectID, MediaItem> idMediaItemMap = fetchCoversFromNetworkBlocking(Collections.singleton(objectID), saveToDb);
        if(idMediaItemMap != null) {
            Set<Map.Entry<ObjectID, MediaItem>> entries = idMediaItemMap.entrySet();
            // A tag without a parseable cover yields an empty map and so reaches this branch with
            // a size of 0; if the assert call returns, the method returns null.
            if(entries.size() != 1) {
                DebugAssert.assertMsg("We requested covers for single tag but got " + entries.size());
            } else {
                Map.Entry<ObjectID, MediaItem> entry = entries.iterator().next();
                if(objectID.equals(entry.getKey())) {
                    return entry.getValue();
                } else {
                    DebugAssert.assertMsg("Requested tag for " + objectID + " but got for " + entry.getValue());
                }
            }
        }
        return null;
    }

   /**
    * Items whose JSON or date fails to parse are skipped after their stack trace is printed, and
    * the rest are sorted so that index 0 holds the newest item.
    */
   private List<MediaItem> parseJSONCovers(List<JSONObject> jsonCovers) {
       List<MediaItem> mediaItemList = new ArrayList();
       for(JSONObject item : jsonCovers) {
           try {
               mediaItemList.add(JSONUtils.jsonToMediaItem(mediaItemDao, item));
           } catch(JSONException e) {
               e.printStackTrace();
           } catch(ParseException e) {
               e.printStackTrace();
           }
       }
       Collections.sort(mediaItemList, MEDIAITEM_TIMESTAMP_COMPARATOR);
       return mediaItemList;
   }
}
