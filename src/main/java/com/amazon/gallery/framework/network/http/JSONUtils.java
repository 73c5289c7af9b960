/*
 * Turns server JSON objects into Tag and MediaItem models created through the given DAOs,
 * converting the server's date strings into epoch milliseconds. Every date goes through
 * JSONDateToUnixTime, which maps null or the text "null" to 0 and rewrites a trailing Z before the
 * shared formatter parses it under a class lock. jsonToTag also updates the static
 * IBFUtility.isMentosAccount flag from whether the tag JSON carried a non-null type.
 */
package com.amazon.gallery.framework.network.http;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.ibf.IBFUtility;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.data.store.LenticularHelper;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.Video;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    private static final String TAG = JSONUtils.class.toString();
    /**
     * SimpleDateFormat is not thread-safe, so this single shared instance is used only inside the
     * synchronized parseTimestamp; its Z field expects a numeric offset such as +0000.
     */
    private static final SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Matches a Z only as the last character, so a string ending in .678Z is parsed as ending in
     * .678+0000.
     */
    private static final Pattern dateFormatFixRegex = Pattern.compile("Z$");

    public static Tag jsonToTag(TagDao tagDao, JSONObject object) throws JSONException, ParseException {
        // A missing type and the literal string "null" both fall back to FOLDER and clear the
        // flag; any other present type sets it, so the last tag parsed decides the flag's value.
        String type = "FOLDER";
        if (object.has("type")) {
            type = object.getString("type");
            if ("null".equals(type)) {
                type = "FOLDER";
                if (IBFUtility.isMentosAccount) {
                    IBFUtility.isMentosAccount = false;
                }
            } else if (!IBFUtility.isMentosAccount) {
                IBFUtility.isMentosAccount = true;
            }
        } else if (IBFUtility.isMentosAccount) {
            IBFUtility.isMentosAccount = false;
        }
        TagType tagType;
        // Matching is exact and case-sensitive; anything but these four strings throws
        // IllegalArgumentException instead of JSONException.
        if (type.equals("ALBUM")) {
            tagType = TagType.ALBUM;
        } else if (type.equals("ALL")) {
            tagType = TagType.ALL;
        } else if (type.equals("FOLDER")) {
            tagType = TagType.FOLDER;
        } else if (type.equals("SOURCE")) {
            tagType = TagType.SOURCE;
        } else {
            throw new IllegalArgumentException("Invalid or Unsupported type for Tag");
        }
        ObjectID objectID = ObjectID.parseString(object.getString("id"));
        String name = object.getString("name");
        Tag tag = tagDao.create(tagType);
        tag.setObjectId(objectID);
        tag.setLabel(name);
        // A creationDate of "null" gives 0, which also marks the tag as having no sort date.
        long creationDateMs = JSONDateToUnixTime(object.getString("creationDate"));
        tag.setDateCreatedMs(creationDateMs);
        tag.setSortDateMs(creationDateMs);
        tag.setHasSortDate(creationDateMs != 0);
        tag.setTimestampMs(JSONDateToUnixTime(object.getString("timestamp")));
        return tag;
    }

    public static MediaItem jsonToMediaItem(MediaItemDao mediaItemDao, JSONObject object) throws JSONException, ParseException {
        return jsonToMediaItem(mediaItemDao, object, false);
    }

    /**
     * With reset true the new item's properties and metadata are replaced by an empty set and a
     * fresh map before any field is filled.
     */
    public static MediaItem jsonToMediaItem(MediaItemDao mediaItemDao, JSONObject json, boolean reset) throws JSONException, ParseException {
        // valueOf throws IllegalArgumentException when the mediaType string names no
        // SennaMediaType constant.
        MediaType mediaType = SennaMediaType.valueOf(json.getString("mediaType")).getMediaType();
        GroupType groupType = getGroupType(json);
        MediaItem mediaItem = mediaItemDao.create(mediaType, groupType);
        mediaItem.setGroupType(groupType);
        if (reset) {
            mediaItem.setProperties(Collections.emptySet());
            mediaItem.setMetadata(new HashMap());
        }
        mediaItem.setObjectId(ObjectID.parseString(json.getString("id")));
        mediaItem.setWidth(json.getInt("width"));
        mediaItem.setHeight(json.getInt("height"));
        mediaItem.setName(json.getString("name"));
        mediaItem.setMIMEType(json.getString("mimeType"));
        if (json.has("assetHash")) {
            mediaItem.setAssetHash(json.getInt("assetHash"));
        }
        // Missing clientCreationDate or uploadedDate become 0, while timestamp and size are
        // required and throw JSONException when absent.
        long dateCreatedMs = json.has("clientCreationDate") ? JSONDateToUnixTime(json.getString("clientCreationDate")) : 0;
        mediaItem.setDateCreatedMs(dateCreatedMs);
        mediaItem.setDateCreatedUTCMs(dateCreatedMs);
        mediaItem.setDateAddedMs(json.has("uploadedDate") ? JSONDateToUnixTime(json.getString("uploadedDate")) : 0);
        mediaItem.setTimestampMs(JSONDateToUnixTime(json.getString("timestamp")));
        // Size is stored in metadata as a decimal string, e.g. 1048576 becomes "1048576".
        mediaItem.getMetadata().put("size", json.getLong("size") + "");
        // For videos the local creation time is recomputed from the UTC value by
        // DateUtils.applyCurrentTimeZone; other media keep both fields equal.
        if (mediaType == MediaType.VIDEO) {
            ((Video) mediaItem).setDuration(json.getInt("durationInMs"));
            mediaItem.setDateCreatedMs(DateUtils.applyCurrentTimeZone(mediaItem.getDateCreatedUTCMs()));
        }
        return mediaItem;
    }

    /**
     * replaceFirst leaves a string with no trailing Z unchanged, so offsets already in numeric
     * form parse as given.
     */
    private static long JSONDateToUnixTime(String date) throws ParseException {
        if (date == null || "null".equals(date)) {
            return 0;
        }
        Matcher matcher = dateFormatFixRegex.matcher(date);
        return parseTimestamp(matcher != null ? matcher.replaceFirst("+0000") : date);
    }

    /**
     * Synchronized on the class so no two threads use the formatter at once; text not matching the
     * pattern throws ParseException.
     */
    private static synchronized long parseTimestamp(String date) throws ParseException {
        return iso8601DateFormat.parse(date).getTime();
    }

    /**
     * A missing name is logged and yields NONE instead of failing; otherwise LenticularHelper
     * decides from the name.
     */
    private static GroupType getGroupType(JSONObject json) {
        try {
            if (LenticularHelper.isLenticular(json.getString("name"))) {
                return GroupType.LENTICULAR;
            }
        } catch (JSONException e) {
            GLogger.ex(TAG, "Could not parse name", e);
        }
        return GroupType.NONE;
    }
}
