/*
 * Builds the PUT request that creates a named album. The constructor URL-encodes the album name
 * into the query, and getRequestBody supplies no JSON body. buildResponse returns the new album's
 * identifier, parsed from the response's "id" field.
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

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAlbumOperation extends SennaHttpClient.AbstractSennaHttpPutMessage<ObjectID> {
    private static final String TAG = "DeleteAlbumOperation";
    private static final String REQUEST_URI = "album/CUSTOMER_ID?";

    @CheckForNull
    private final String apiPath;
    private String urlArguments;
    
    public CreateAlbumOperation(@CheckForNull String apiPath, @CheckForNull final AuthenticationMethod oauthMethod, String albumName) throws InvalidParameterException {
        super(oauthMethod, MetricsEvent.SENNA_CREATE_ALBUM);
        this.apiPath = apiPath;
        
        try {
            // Encoding keeps names with spaces, '&' or '=' from breaking the query; for "My Trip"
            // the arguments become name=My+Trip&timestamp=foo.
            urlArguments = "name="
                    + URLEncoder.encode(albumName, "UTF-8")
                    + "&timestamp=foo";
        } catch (UnsupportedEncodingException e) {
            throw new InvalidParameterException("Failed to encode create album URL", e);
        }
    }
    
    @Override
    @CheckForNull
    protected JSONObject getRequestBody() {
        return null;
    }

    @Override
    protected URI getURI() {
        // The name was already encoded once in the constructor, so this only concatenates the
        // stored pieces.
        return URI.create(apiPath + REQUEST_URI + urlArguments);
    }

    @Override
    protected ObjectID buildResponse(@NonNull JSONObject response)
            throws TerminalException {
        Log.v(TAG, "Senna Create Album Succeeded");
        try {
            // A missing "id" makes getString throw JSONException, which is rethrown as
            // TerminalException; a present id is handed to ObjectID.parseString.
            return ObjectID.parseString(response.getString("id"));
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }
    
    @Override
    public String toString() {
        return "CreateAlbumOperation [urlArguments=" + urlArguments + "]";
    }
}
