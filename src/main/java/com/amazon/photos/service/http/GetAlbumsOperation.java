/*
 * Fetches the caller's albums with a paged GET. The base class is given a page size of 500 and the
 * album resource path. buildPageResponse turns each page's "albums" array into Album objects
 * backed by their JSON.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.Album;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAlbumsOperation extends SennaHttpClient.AbstractSennaPagedHttpGetMessage<List<Album>> {
    private static final String TAG = "GetAlbumsOperation";
    private static final String REQUEST_URI = "v3/album/CUSTOMER_ID";
    private static final int PAGE_SIZE = 500;

    @CheckForNull
    private final String apiPath;
    
    public GetAlbumsOperation(@CheckForNull String apiPath, @CheckForNull final AuthenticationMethod oauthMethod) throws InvalidParameterException {
        super(oauthMethod, MetricsEvent.SENNA_GET_ALBUMS, PAGE_SIZE);
        this.apiPath = apiPath;
    }
    
    @Override
    protected URI getURI() {
        return URI.create(apiPath + REQUEST_URI);
    }

    @Override
    @NonNull
    protected List<Album> buildPageResponse(@NonNull JSONObject response) throws TerminalException {
        JSONArray jsonAlbums;
        try {
            // A missing "albums" key throws JSONException, which is rethrown as TerminalException;
            // an empty array yields an empty list.
            jsonAlbums = (JSONArray) response.get("albums");
        
            final List<Album> albums = new ArrayList<Album>(jsonAlbums.length());         
            for (int i = 0; i < jsonAlbums.length(); i++) {
                JSONObject jsonAlbum = jsonAlbums.getJSONObject(i);
                // Each adapter wraps its own JSON object, so a page with three album objects gives
                // three adapters in the server's order.
                albums.add(new JsonAlbumAdapter(jsonAlbum));
            }
            return albums;
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }
    
    @Override
    public String toString() {
        return "GetAlbumsOperation [params=" + params + "]";
    }
}
