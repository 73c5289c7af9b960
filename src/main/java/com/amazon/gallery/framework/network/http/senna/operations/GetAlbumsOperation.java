package com.amazon.gallery.framework.network.http.senna.operations;

import com.amazon.gallery.foundation.utils.featuremanager.FeatureManager;
import com.amazon.gallery.foundation.utils.featuremanager.Features;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.http.AbstractPagedHttpGetMessage;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to request the albums (tags) of a user.
 */
public final class GetAlbumsOperation extends AbstractPagedHttpGetMessage {

    private AlbumType albumType = null;

    @Override
    protected final Object buildPageResponse(JSONObject jsonObject) throws TerminalException {
        return toAlbumList(jsonObject);
    }

    /**
     * Private constructor.  Client code should not use this.
     *
     * @param httpFactory
     *            The HTTP factory for creating the underlying REST message.
     * @param unused
     *            Unused; only distinguishes this constructor from the public one.
     */
    private GetAlbumsOperation(HttpFactory httpFactory, byte unused) throws InvalidParameterException {
        super(httpFactory, RestClient.MetricsEvent.ListTags);

        // Video featureEnabled for media type.
        if (FeatureManager.isFeatureEnabled(Features.VIDEO)) {
            // With the video feature on, both photo and video media types are requested; otherwise
            // albums are listed for photos only.
            setParams("mediaTypeList", SennaMediaType.PHOTO.value(), SennaMediaType.VIDEO.value());
        } else {
            setParams("mediaTypeList", SennaMediaType.PHOTO.value());
        }

        // Each request asks the service for at most 500 items.
        setParam("maxItems", "500");
    }

    /**
     * Instantiates a new instance to request albums (tags).
     *
     * @param httpFactory
     *            The HTTP factory for creating the underlying REST message.
     */
    public GetAlbumsOperation(HttpFactory httpFactory) throws InvalidParameterException {
        this(httpFactory, (byte) 0);
    }

    @Override
    protected final URI getURI(String baseUrl) {
        // The path is appended to baseUrl by plain concatenation, so baseUrl must end with a
        // slash.
        return URI.create(baseUrl + "v3/album/CUSTOMER_ID");
    }

    /**
     * Expects "albums" to hold an array of objects. A missing key or a non-object element throws
     * JSONException, which is rethrown as TerminalException so the request is not treated as
     * retryable.
     */
    private static List<JSONObject> toAlbumList(JSONObject jsonObject) throws TerminalException {
        try {
            JSONArray albumJSONArray = (JSONArray) jsonObject.get("albums");
            // Presized to the array length. An empty "albums" array gives an empty list, not an
            // error.
            List<JSONObject> albumList = new ArrayList<>(albumJSONArray.length());
            for (int i = 0; i < albumJSONArray.length(); i++) {
                albumList.add(albumJSONArray.getJSONObject(i));
            }
            return albumList;
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final boolean equals(final Object obj) {
        return super.equals(obj);
    }

    public enum AlbumType {
        FOLDER,
        ALL,
        SOURCE,
        ALBUM
    }
}
