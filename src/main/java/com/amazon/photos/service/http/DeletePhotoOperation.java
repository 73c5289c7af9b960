/*
 * Builds the POST that deletes a list of photos in one request. The body is a JSON object whose
 * "ids" array holds each photo id as a string. The URI joins the API path with a fixed photo path,
 * and a successful answer gives no value, only a log line. equals and hashCode compare the photo
 * list and API path, so two operations on the same photos at the same path are equal.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.Log;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.Metadata;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URI;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST that deletes several photos in one request. It goes to the photo path with a bare "delete"
 * query flag, as {@link DeleteAlbumOperation} does for albums.
 */
public class DeletePhotoOperation extends SennaHttpClient.AbstractSennaHttpPostMessage<Void> {
    private static final String TAG = "DeletePhotoOperation";
    /**
     * CUSTOMER_ID stays part of the literal path; nothing in this class replaces it.
     */
    private static final String REQUEST_URI = "photo/CUSTOMER_ID?delete";

    /**
     * getURI joins this prefix to the request path with no separator, so it must end where that
     * path can follow, for example in a slash.
     */
    @CheckForNull
    private final String apiPath;
    /**
     * Kept as passed, so later changes to the list show in the body, in toString and in equality.
     */
    private final List<Metadata> photos;

    public DeletePhotoOperation(
            @CheckForNull final String apiPath,
            @CheckForNull final AuthenticationMethod authMethod,
            final List<Metadata> photos)
                    throws InvalidParameterException {
        super(authMethod, MetricsEvent.SENNA_DELETE_PHOTOS);
        this.apiPath = apiPath;
        this.photos = photos;
    }

    @Override
    @NonNull
    protected JSONObject getRequestBody() throws TerminalException {
        // Worked example: photos with ids a and b give {"ids":["a","b"]}, and an empty list gives
        // {"ids":[]}. Every Metadata must have a non-null id, since toString is called on it.
        final JSONObject data = new JSONObject();
        final JSONArray ids = new JSONArray();
        for (final Metadata m : photos) {
            ids.put(m.getId().toString());
        }
        try {
            data.put("ids", ids);
            return data;
        } catch (final JSONException e) {
            // Wrapped as terminal, so NetworkExecutor does not retry it.
            throw new TerminalException(e);
        }
    }

    @Override
    protected URI getURI() {
        return URI.create(apiPath + REQUEST_URI);
    }

    @Override
    @CheckForNull
    protected Void buildResponse(final JSONObject response) {
        // The response body is ignored, and null is the only result.
        Log.v(TAG, "Senna Delete Photos Succeeded");
        return null;
    }

    @Override
    public String toString() {
        return "DeletePhotoOperation [photos=" + photos + "]";
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two methods consistent.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((photos == null) ? 0 : photos.hashCode());
        result = prime * result + ((apiPath == null) ? 0 : apiPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DeletePhotoOperation other = (DeletePhotoOperation) obj;
        return (photos == null ? other.photos == null : photos.equals(other.photos))
                && (apiPath == null ? other.apiPath == null : apiPath.equals(other.apiPath));
    }
}
