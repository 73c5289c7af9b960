/*
 * Sends a POST with no body that renames one album, carrying the album id and the URL-encoded new
 * name in the request URI. The constructor builds the path suffix once, so getURI only joins the
 * API path, the album resource and that suffix. buildResponse ignores the reply and returns null
 * for the Void result. equals and hashCode cover the album id, API path, new name and the derived
 * suffix, so two operations built from the same inputs compare equal.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.Log;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * An implementation of an operation that renames the specified album.
 */
public class RenameOperation extends SennaHttpClient.AbstractSennaHttpPostMessage<Void> {
    private static final String TAG = "RenameOperation";
    @CheckForNull
    private final String apiPath;
    private static final String REQUEST_URI = "album/CUSTOMER_ID/";

    @NonNull
    private final ObjectID albumId;
    private final String newName;

    /**
     * Computed once in the constructor from albumId and newName; it is the part of the path after
     * the album resource.
     */
    private String urlArguments;

    public RenameOperation(@CheckForNull String apiPath, @CheckForNull AuthenticationMethod authMethod,
                                @NonNull ObjectID albumId, String newName) throws InvalidParameterException {
        super(authMethod, MetricsEvent.SENNA_RENAME_ALBUM);
        this.albumId = albumId;
        this.newName = newName;
        this.apiPath = apiPath;

        // Setup the URL arguments for this call.
        try {
            // For an album id whose string form is A and the name My Trip, this gives
            // A/rename?newname=My+Trip, since URLEncoder writes a space as a plus sign.
            this.urlArguments = albumId + "/rename?newname=" + URLEncoder.encode(newName, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run; the
            // checked exception is converted to the operation's own type.
            throw new InvalidParameterException("URLEncoder.encode(newName, charsetName) failed", e);
        }
    }

    @Override
    @CheckForNull
    protected JSONObject getRequestBody() { return null; }

    @Override
    protected URI getURI() {
        // apiPath is prepended verbatim and must end with a slash.
        return URI.create(apiPath + REQUEST_URI + urlArguments);
    }

    @Override
    @CheckForNull
    protected Void buildResponse(final JSONObject response) {
        Log.v(TAG, "Senna Rename Succeeded");
        // The reply content is not inspected; reaching this point is treated as success.
        return null;
    }

    @Override
    public String toString() {
        return "RenameOperation [albumId=" + albumId + ", newName=" + newName + ", urlArguments=" + urlArguments + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals, each handled null-safely, keeping the two methods
        // consistent.
        result = prime * result + ((albumId == null) ? 0 : albumId.hashCode());
        result = prime * result + ((apiPath == null) ? 0 : apiPath.hashCode());
        result = prime * result + ((newName == null) ? 0 : newName.hashCode());
        result = prime * result + ((urlArguments == null) ? 0 : urlArguments.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RenameOperation other = (RenameOperation) obj;
        if (albumId == null) {
            if (other.albumId != null)
                return false;
        } else if (!albumId.equals(other.albumId))
            return false;
        if (apiPath == null) {
            if (other.apiPath != null)
                return false;
        } else if (!apiPath.equals(other.apiPath))
            return false;
        if (newName == null) {
            if (other.newName != null)
                return false;
        } else if (!newName.equals(other.newName))
            return false;
        if (urlArguments == null) {
            if (other.urlArguments != null)
                return false;
        } else if (!urlArguments.equals(other.urlArguments))
            return false;
        return true;
    }
}
