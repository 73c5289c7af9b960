/*
 * Wraps an IBF sync exchange as a Senna POST. The caller's raw request bytes are Base64-encoded
 * into a JSON body with a version number and sent to an album-specific sync URI, and the Base64
 * "SyncResponse" field of the reply is decoded back to bytes. The album id chooses both the URI
 * suffix and whether the body carries an "id" field; when no album is given the root is used and
 * neither is added. Equality and hashing cover all four fields, comparing the payload by content.
 */
package com.amazon.photos.service.http;

import android.util.Base64;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URI;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a IBF request for the senna ibf service
 */
public class SyncIBFOperation extends SennaHttpClient.AbstractSennaHttpPostMessage<byte[]> {

    private final static String TAG = SyncIBFOperation.class.getSimpleName();
    private static final String REQUEST_URI = "sync/album/CUSTOMER_ID";

    @CheckForNull
    private final String apiPath;
    private final int version;
    @NonNull
    private final ObjectID albumId;
    /**
     * Kept as the same array that was passed in, and hashCode and equals read its contents, so
     * changing the array after construction changes both results.
     */
    private final byte[] requestData;

    /**
     * Creates a IBF Sync request with album id set to root folder.
     * @param httpPath http path
     * @param authenticationMethod authentication method
     * @param version of request
     * @param data request data
     */
    public SyncIBFOperation(@CheckForNull final String httpPath, @CheckForNull final AuthenticationMethod authenticationMethod,
                            final int version, @NonNull byte[] data) throws InvalidParameterException {
        // Root is the default album, so a request built here leaves the album id out of both the
        // URI and the body.
        this(httpPath, authenticationMethod, version, data, ObjectID.getRoot());
    }

    /**
     * Creates a IBF Sync request
     * @param httpPath http path
     * @param authenticationMethod authentication method
     * @param version of request
     * @param data request data
     * @param albumId album id for the sync request
     */
    public SyncIBFOperation(@CheckForNull final String httpPath, @CheckForNull final AuthenticationMethod authenticationMethod,
                            final int version, @NonNull byte[] data, @NonNull ObjectID albumId) throws InvalidParameterException {
        super(authenticationMethod, MetricsEvent.SENNA_IBF_SYNC);
        this.apiPath = httpPath;
        this.version = version;
        this.albumId = albumId;
        this.requestData = data;
    }

    @Override
    @NonNull
    protected JSONObject getRequestBody() throws TerminalException {

        final JSONObject result = new JSONObject();
        try {

            // Flag 0 selects the default Base64 encoding, and buildResponse decodes with the same
            // flag.
            String encodedRequestData = Base64.encodeToString(requestData, 0);
            result.put("version", version);
            result.put("SyncRequest", encodedRequestData);

            // Root is the implicit album: the id field is only sent for other albums, mirroring
            // the choice made in getURI.
            if (!albumId.isRoot()) {
                result.put("id", albumId.toString());
            }
        } catch (final JSONException e) {
            throw new TerminalException(e);
        }
        return result;
    }

    /**
     * Builds the response from the server. The response is a base 64 IBF
     */
    @Override
    protected byte[] buildResponse(final JSONObject node) throws TerminalException, TransientException {
        byte[] value;
        try {
            // A missing "SyncResponse" key makes get throw JSONException, which is reported as
            // TerminalException rather than TransientException.
            value = Base64.decode((String) node.get("SyncResponse"), 0);
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
        return value;
    }

    @Override
    @NonNull
    protected URI getURI() {
        // For a non-root album the id is appended as one more path segment, giving apiPath +
        // "sync/album/CUSTOMER_ID/" + id; the root album uses the bare sync path.
        if (!albumId.isRoot()) {
            return URI.create(this.apiPath + REQUEST_URI + "/" + this.albumId);
        } else {
            return URI.create(this.apiPath + REQUEST_URI);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((this.albumId == null) ? 0 : this.albumId.hashCode());
        result = prime * result + ((apiPath == null) ? 0 : apiPath.hashCode());
        // Arrays.hashCode hashes the payload's elements, so two operations holding identical bytes
        // in separate arrays hash alike, consistent with Arrays.equals in equals.
        result = prime * result + Arrays.hashCode(this.requestData);
        result = prime * result + this.version;

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SyncIBFOperation other = (SyncIBFOperation) obj;
        if (albumId == null) {
            if (other.albumId != null) {
                return false;
            }
        } else if (!albumId.equals(other.albumId)) {
            return false;
        }
        if (apiPath == null) {
            if (other.apiPath != null) {
                return false;
            }
        } else if (!apiPath.equals(other.apiPath)) {
            return false;
        }
        if (!Arrays.equals(this.requestData, other.requestData)) {
            return false;
        }
        if (this.version != other.version) {
            return false;
        }

        return true;
    }
}
