/*
 * Builds a paged GET request for the photos of one album and turns each page of the JSON reply
 * into a list of Photo objects. The constructor fixes the album, the page size and an ordering
 * parameter. getURI joins the API path, the album resource path and the album id.
 * buildPageResponse is handed each page's JSON and wraps every element of its photos array in a
 * JsonPhotoAdapter, and any JSON error on a page is raised as a TerminalException.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of a {@link SennaClient.PagedSennaOperation} capable of getting a
 * list of photos in an album.
 */
public class GetPhotosOperation extends SennaHttpClient.AbstractSennaPagedHttpGetMessage<List<Photo>> {
    private static final String TAG = GetPhotosOperation.class.getSimpleName();
    private static final String REQUEST_URI = "album/CUSTOMER_ID/";
    private static final int PAGE_SIZE = 500;

    @CheckForNull
    private final String apiPath;
    @NonNull
    private final ObjectID albumId;

    public GetPhotosOperation(@CheckForNull String apiPath, @CheckForNull AuthenticationMethod authMethod, @NonNull ObjectID albumId)
            throws InvalidParameterException {
        super(authMethod, MetricsEvent.SENNA_GET_ALBUM_INFO, PAGE_SIZE);

        this.apiPath = apiPath;
        this.albumId = albumId;
        // Adds an ordering entry to the inherited params map, which toString also prints.
        params.put("ordering", "+time");
    }

    @Override
    protected URI getURI() {
        // apiPath is joined as is with no separator, so it must end with a slash: for an API path
        // P/ and album id A the URI is P/album/CUSTOMER_ID/A.
        return URI.create(apiPath + REQUEST_URI + albumId.toString());
    }

    @Override
    @NonNull
    protected List<Photo> buildPageResponse(@NonNull final JSONObject response) throws TerminalException {
        try {
            //wrap each JSON photo element in a photo adapter
            final JSONArray jsonPhotos = response.getJSONArray("photos");

            // Sized to the array, so the list never grows while adapters are added; an empty
            // photos array yields an empty list.
            final List<Photo> photos = new ArrayList<>(jsonPhotos.length());
            for (int i=0; i < jsonPhotos.length(); i++) {
                final Object jsonPhoto = jsonPhotos.get(i);
                // The adapter keeps the JSONObject and reads fields only when its getters are
                // called, so a malformed photo fails there and not here.
                photos.add(new JsonPhotoAdapter((JSONObject)jsonPhoto));
            }
            return photos;
        } catch (JSONException e) {
            //invalid JSON response
            throw new TerminalException(e);
        }
    }


    @Override
    public String toString() {
        return "GetPhotosOperation [albumId=" + albumId + ", params=" + params + "]";
    }

}
