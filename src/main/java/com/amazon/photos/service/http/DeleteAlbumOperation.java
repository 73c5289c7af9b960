/*
 * Builds the POST request that deletes a batch of albums. getRequestBody turns each album's
 * metadata into its id string under "ids", getURI points at the album resource with a delete query
 * flag, and the Void result carries no data on success. equals and hashCode compare the album list
 * and the API path, so two operations on the same albums, in the same order and with the same
 * path, are equal.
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

public class DeleteAlbumOperation extends SennaHttpClient.AbstractSennaHttpPostMessage<Void> {
    private static final String TAG = "DeleteAlbumOperation";
    private static final String REQUEST_URI = "album/CUSTOMER_ID?delete";

    @CheckForNull
    private final String apiPath;
    /**
     * Held by reference and read only when the body is built, so changes to the list after
     * construction show up in the request.
     */
    private final List<Metadata> albums;
    
    public DeleteAlbumOperation(
            @CheckForNull final String apiPath,
            @CheckForNull final AuthenticationMethod authMethod,
            final List<Metadata> albums)
                    throws InvalidParameterException {
        super(authMethod, MetricsEvent.SENNA_DELETE_ALBUMS);

        this.apiPath = apiPath;
        this.albums = albums;
    }

    @Override
    @NonNull
    protected JSONObject getRequestBody() throws TerminalException {
        JSONObject data = new JSONObject();
        JSONArray ids = new JSONArray();
        // Ids follow the list order, and an empty list gives {"ids":[]}. For albums with ids a and
        // b the body is {"ids":["a","b"]}.
        for (Metadata m : albums) {
            ids.put(m.getId().toString());
        }
        try {
            data.put("ids", ids);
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
        Log.v(TAG, "Senna Delete Albums Succeeded");
        return null;
    }

    @Override
    public String toString() {
        return "DeleteAlbumOperation [albums=" + albums + "]";
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same fields as equals, combined with the usual multiplier of 31, so equal
        // operations hash alike.
        result = prime * result + ((albums == null) ? 0 : albums.hashCode());
        result = prime * result + ((apiPath == null) ? 0 : apiPath.hashCode());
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
        // An exact class match, rather than instanceof, keeps equality symmetric with any
        // subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeleteAlbumOperation other = (DeleteAlbumOperation) obj;
        if (albums == null) {
            if (other.albums != null) {
                return false;
            }
        } else if (!albums.equals(other.albums)) {
            return false;
        }
        if (apiPath == null) {
            if (other.apiPath != null) {
                return false;
            }
        } else if (!apiPath.equals(other.apiPath)) {
            return false;
        }
        return true;
    }
}
