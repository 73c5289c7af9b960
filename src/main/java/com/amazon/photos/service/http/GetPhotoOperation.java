/*
 * Fetches one photo's details with a GET. getURI appends the photo id to the photo resource path,
 * and buildResponse wraps the response's "photoInfo" object in a Photo backed by that JSON.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPhotoOperation extends SennaHttpClient.AbstractSennaHttpGetMessage<Photo> {
    private static final String TAG = "GetPhotoOperation";
    private static final String REQUEST_URI = "photo/CUSTOMER_ID/";

    @CheckForNull
    private final String apiPath;
    
    @NonNull
    private final ObjectID photoId;
    
    public GetPhotoOperation(@CheckForNull String apiPath, @CheckForNull final AuthenticationMethod oauthMethod, @NonNull ObjectID photoId)
            throws InvalidParameterException {
        super(oauthMethod, MetricsEvent.SENNA_GET_PHOTO);
        this.apiPath = apiPath;
        this.photoId = photoId;
    }
    
    @Override
    protected URI getURI() {
        // Example: apiPath "base/" and id x1 give base/photo/CUSTOMER_ID/x1; the id's toString is
        // used without URL-encoding.
        return URI.create(apiPath + REQUEST_URI + photoId.toString());
    }

    @Override
    protected Photo buildResponse(@NonNull JSONObject response) throws TerminalException {
        JSONObject jsonPhotos;
        try {
            // A missing or non-object "photoInfo" makes getJSONObject throw JSONException, which
            // is rethrown as TerminalException.
            jsonPhotos = response.getJSONObject("photoInfo");
            return new JsonPhotoAdapter(jsonPhotos);
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }
    
    @Override
    public String toString() {
        return "GetPhotoOperation [photoId=" + photoId + "]";
    }
}
