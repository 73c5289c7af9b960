/*
 * Carries the fields that identify one download and turns them into JSON text and back, so the id
 * can be stored with the system download and rebuilt when the download ends. toJSON is the single
 * written form: parse reads it back, and equals, hashCode and toString all go through it. Two ids
 * therefore match exactly when every field writes the same text.
 */
package com.amazon.gallery.framework.network.download;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's id of a download, which the download service keeps as JSON: the tag of the batch it
 * belongs to, the cloud media item, what was asked for (the original or a rendition of a size),
 * and whether the media scanner may add the file.
 */
public final class CustomDownloadId {

    public enum RequestType {
        ORIGINAL,
        RESIZED
    }

    private final String tag;
    private final ObjectID mediaItemObjectId;
    private final MediaType mediaType;
    private final RequestType requestType;
    private final int desiredWidth;
    private final int desiredHeight;
    private final boolean allowScanningByMediaScanner;

    public CustomDownloadId(String tag, ObjectID mediaItemObjectId, MediaType mediaType, RequestType requestType,
                            int desiredWidth, int desiredHeight, boolean allowScanningByMediaScanner) {
        this.tag = tag;
        this.mediaItemObjectId = mediaItemObjectId;
        this.mediaType = mediaType;
        this.requestType = requestType;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
        this.allowScanningByMediaScanner = allowScanningByMediaScanner;
    }

    /**
     * Reads what toJSON wrote; null for anything else.
     */
    public static CustomDownloadId parse(String json) {
        if (json == null) {
            return null;
        }
        // A null string, a missing tag, mediaType or requestType, or an enum name that is not a
        // constant all give null instead of an exception.
        try {
            JSONObject object = new JSONObject(json);
            // toJSON leaves this key out when there is no media item, because JSONObject.put with
            // a null value removes the key; the null default reads that absence back as null.
            String id = object.optString("mediaItemId", null);
            // Width and height read as 0, and scan as false, when their keys are absent.
            return new CustomDownloadId(object.getString("tag"), id == null ? null : ObjectID.parseString(id),
                    MediaType.valueOf(object.getString("mediaType")), RequestType.valueOf(object.getString("requestType")),
                    object.optInt("width"), object.optInt("height"), object.optBoolean("scan"));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * mediaType and requestType must be set, since name() is called on both. put only fails for
     * null keys or non-finite numbers, which these values never are, so that failure is rethrown
     * unchecked.
     */
    public String toJSON() {
        try {
            return new JSONObject().put("tag", tag)
                    .put("mediaItemId", mediaItemObjectId == null ? null : mediaItemObjectId.toString())
                    .put("mediaType", mediaType.name()).put("requestType", requestType.name())
                    .put("width", desiredWidth).put("height", desiredHeight)
                    .put("scan", allowScanningByMediaScanner).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTag() {
        return tag;
    }

    public ObjectID getMediaItemObjectId() {
        return mediaItemObjectId;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public int getDesiredWidth() {
        return desiredWidth;
    }

    public int getDesiredHeight() {
        return desiredHeight;
    }

    public boolean allowScanningByMediaScanner() {
        return allowScanningByMediaScanner;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomDownloadId && toJSON().equals(((CustomDownloadId) o).toJSON());
    }

    @Override
    public int hashCode() {
        return toJSON().hashCode();
    }

    @Override
    public String toString() {
        return toJSON();
    }
}
