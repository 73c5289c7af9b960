/*
 * Asks for the photos of several albums in one POST. getRequestBody sends the album ids under
 * "ids". buildResponse reads the "photos" object, whose keys are album id strings and whose values
 * are arrays of photo objects, into a map from ObjectID to a list of photos sorted newest first. A
 * single shared comparator does the sorting for every album. equals and hashCode compare the id
 * array by content, plus the API path.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.Log;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCoverPhotoOperation extends SennaHttpClient.AbstractSennaHttpPostMessage<Map<ObjectID, List<Photo>>> {
    private static final String REQUEST_URI = "albumCover/CUSTOMER_ID";
    
    @CheckForNull
    private final String apiPath;
    
    /**
     * The array is stored as given, and its element order matters for equals and hashCode, so ids
     * a,b and b,a make different operations.
     */
    private final ObjectID[] albumIds;
    
    public GetCoverPhotoOperation(@CheckForNull String apiPath, @CheckForNull final AuthenticationMethod oauthMethod, ObjectID[] albumIds) throws InvalidParameterException {
        super(oauthMethod, MetricsEvent.SENNA_GET_COVER_PHOTO);
        this.apiPath = apiPath;
        
        this.albumIds = albumIds;
    }
    
    @Override
    protected JSONObject getRequestBody() throws TerminalException {
        JSONObject data = new JSONObject();
        JSONArray ids = new JSONArray();
        for (ObjectID id : albumIds) {
            ids.put(id.toString());
        }
        try {
            data.put("ids", ids);
            return data;
        } catch (JSONException e) {
           throw new TerminalException(e);
        }
    }
    
    // Orders photos newest first.
    private static final Comparator<? super Photo> PHOTO_TIMESTAMP_COMPARATOR = new Comparator<Photo>() {
        @Override
        public int compare(Photo lhs, Photo rhs) {
            // Sorts in descending order of created date: with dates 100 and 200, compare(photo100,
            // photo200) is positive, so the photo dated 200 sorts first. Long.compareTo avoids the
            // overflow that casting a difference of two longs to int could cause.
            return Long.valueOf(rhs.getCreatedDate()).compareTo(Long.valueOf(lhs.getCreatedDate()));
        }
    };

    @Override
    protected Map<ObjectID, List<Photo>> buildResponse(JSONObject response) throws TerminalException, TransientException {
        final Map<ObjectID, List<Photo>> resultMap;
        try {
            resultMap = new HashMap<ObjectID, List<Photo>>();
            JSONObject albumMap = (JSONObject) response.get("photos");
            // Keys come back in no guaranteed order, but the result is a HashMap keyed by album,
            // so the order does not matter.
            Iterator i = albumMap.keys();
            String objectId;
            JSONArray jsonPhotos;
            JSONObject jsonPhoto;

            while (i.hasNext()) {
                objectId = (String) i.next();
                jsonPhotos = (JSONArray) albumMap.get(objectId);
                final List<Photo> photos = new ArrayList<Photo>(jsonPhotos.length());
                for (int j = 0; j < jsonPhotos.length(); j++) {
                    jsonPhoto = jsonPhotos.getJSONObject(j);
                    photos.add(new JsonPhotoAdapter(jsonPhoto));
                }
                // Each album is sorted after all its adapters are built; an album with an empty
                // array maps to an empty list.
                Collections.sort(photos, PHOTO_TIMESTAMP_COMPARATOR);
                // The keys are parsed back to ObjectID, so the map is looked up by the same id
                // type the request was built from.
                resultMap.put(ObjectID.parseString(objectId), photos);
            }
            
            return resultMap;
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }

    @Override
    protected URI getURI() {
        return URI.create(apiPath + REQUEST_URI);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode hashes by content, matching Arrays.equals in equals, so two operations
        // built from separate arrays holding the same ids hash alike.
        result = prime * result + Arrays.hashCode(albumIds);
        result = prime * result + ((apiPath == null) ? 0 : apiPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        Log.d("GetCoverPhotoOperation", "Trying to equate " + obj + " to " + this);
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GetCoverPhotoOperation other = (GetCoverPhotoOperation) obj;
        if (!Arrays.equals(albumIds, other.albumIds)) {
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


    @Override
    public String toString() {
        return super.toString() + " Args: AlbumIds " + albumIds[0].toString() + " HashCode: " + hashCode();
    }
}
