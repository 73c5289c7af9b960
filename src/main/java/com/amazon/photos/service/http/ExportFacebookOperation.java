/*
 * Builds the POST request that exports a set of photos to a Facebook album. The constructor only
 * stores the album id, the album name and the photo list. getRequestBody gathers them into one
 * JSON object, with the photo ids in list order, and getURI appends a fixed export path to the API
 * path. Success yields no data. equals and hashCode cover all four stored fields, so operations
 * with the same path, album and photos are equal.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.Log;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URI;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportFacebookOperation extends SennaHttpClient.AbstractSennaHttpPostMessage<Void> {
    private static final String TAG = "ExportFacebookOperation";
    private static final String REQUEST_URI = "social/Facebook/export/CUSTOMER_ID/";

    @CheckForNull
    private final String apiPath;
    @NonNull
    private final ObjectID albumId;
    private final String albumName;
    /**
     * Kept by reference and read only when the body is built, so later changes to the list show up
     * in the request body.
     */
    private final List<Metadata> photos;
    
    public ExportFacebookOperation(
            @CheckForNull String apiPath,
            @CheckForNull AuthenticationMethod authMethod,
            String albumName,
            @NonNull ObjectID albumId,
            List<Metadata> photos)
            throws InvalidParameterException {
        super(authMethod, MetricsEvent.SENNA_EXPORT_FACEBOOK);

        this.apiPath = apiPath;
        this.albumId = albumId;
        this.photos = photos;
        this.albumName = albumName;
    }

    @Override
    @NonNull
    protected JSONObject getRequestBody() throws TerminalException {
        // The whole construction sits inside the try because put can throw JSONException, which is
        // rethrown as TerminalException.
        try {
            JSONObject data = new JSONObject();
            JSONArray ids = new JSONArray();
            for (Metadata m : photos) {
                ids.put(m.getId().toString());
            }
            // Example: photos with ids p1 and p2 and album A named "Trip" give
            // {"photoIdList":["p1","p2"],"albumId":"A","albumName":"Trip"}.
            data.put("photoIdList", ids);
            data.put("albumId", albumId.toString());
            // In org.json, putting a null value removes the key, so a null album name leaves
            // albumName out of the body.
            data.put("albumName", albumName);
            return data;
        } catch (JSONException e) {
           throw new TerminalException(e);
        }
    }

    @Override
    protected URI getURI() {
        return URI.create(apiPath + REQUEST_URI);
    }

    @Override
    @CheckForNull
    protected Void buildResponse(JSONObject response) {
        Log.v(TAG, "Senna Export Facebook Succeeded");
        return null;
    }

    @Override
    public String toString() {
        return "ExportFacebookOperation [photos=" + photos + ", albumId="
                + albumId + ", albumName=" + albumName + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null-tolerant for every field, and it matches equals field by field, so equal operations
        // produce the same hash.
        result = prime * result + ((albumId == null) ? 0 : albumId.hashCode());
        result = prime * result + ((albumName == null) ? 0 : albumName.hashCode());
        result = prime * result + ((apiPath == null) ? 0 : apiPath.hashCode());
        result = prime * result + ((photos == null) ? 0 : photos.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExportFacebookOperation other = (ExportFacebookOperation) obj;
        if (albumId == null) {
            if (other.albumId != null) {
                return false;
            }
        } else if (!albumId.equals(other.albumId)) {
            return false;
        }
        if (albumName == null) {
            if (other.albumName != null) {
                return false;
            }
        } else if (!albumName.equals(other.albumName)) {
            return false;
        }
        if (apiPath == null) {
            if (other.apiPath != null) {
                return false;
            }
        } else if (!apiPath.equals(other.apiPath)) {
            return false;
        }
        if (photos == null) {
            if (other.photos != null) {
                return false;
            }
        } else if (!photos.equals(other.photos)) {
            return false;
        }
        return true;
    }
}
