/*
 * GET operation for a media item's download address. The constructor sets the query parameters and
 * getURI places the item id in the path. buildResponse returns the URL and also stores it,
 * together with the rendition size and file length, for the getters, which return zero or null
 * until get has succeeded.
 */
package com.amazon.gallery.framework.network.http.senna.operations;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.http.AbstractHttpGetMessage;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the cloud for the address a media item's content can be downloaded from: the original, or
 * a rendition that fits the given size. The answer also gives the rendition's size and the
 * original file's length.
 */
public final class GetMediaItemURLOperation extends AbstractHttpGetMessage<String> {
    private final ObjectID mediaItemId;
    /**
     * Filled by buildResponse; an instance keeps the values of its last successful answer.
     */
    private String downloadUrl;
    private int downloadedWidth;
    private int downloadedHeight;
    private long originalFileSizeBytes;

    /**
     * With width and height 0 the original is asked for.
     */
    public GetMediaItemURLOperation(HttpFactory httpFactory, ObjectID mediaItemId, SennaMediaType mediaType,
                                    int width, int height, ScaleMode scaleMode) {
        super(httpFactory, RestClient.MetricsEvent.GetMediaItemURL);
        this.mediaItemId = mediaItemId;
        setParam("mediaType", mediaType.value());
        // Both dimensions must be positive: width 300 with height 0 asks for the original and
        // sends only mediaType.
        if (width > 0 && height > 0) {
            setParam("width", String.valueOf(width));
            setParam("height", String.valueOf(height));
            // scaleMode must not be null when a size is given, because its name is sent.
            setParam("scaleMode", scaleMode.name());
        }
    }

    @Override
    protected URI getURI(String baseUrl) {
        return URI.create(baseUrl + "v3/mediaItem/CUSTOMER_ID/" + mediaItemId + "/url");
    }

    @Override
    public String buildResponse(JSONObject jsonObject) throws TerminalException {
        try {
            // A missing url throws JSONException, which becomes a TerminalException; the other
            // fields default to 0 when absent.
            downloadUrl = jsonObject.getString("url");
            downloadedWidth = jsonObject.optInt("width");
            downloadedHeight = jsonObject.optInt("height");
            originalFileSizeBytes = jsonObject.optLong("size");
            return downloadUrl;
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getDownloadedWidth() {
        return downloadedWidth;
    }

    public int getDownloadedHeight() {
        return downloadedHeight;
    }

    public long getOriginalFileSizeBytes() {
        return originalFileSizeBytes;
    }
}
