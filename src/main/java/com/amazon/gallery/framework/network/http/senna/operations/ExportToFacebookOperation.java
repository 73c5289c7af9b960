/*
 * POST operation that exports one cloud photo to the linked Facebook account. The constructor
 * validates its inputs and getRequestBody builds the JSON. The answer body is ignored, so any 200
 * counts as success.
 */
package com.amazon.gallery.framework.network.http.senna.operations;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.http.AbstractHttpPostMessage;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a cloud photo to the customer's linked Facebook account, with a caption and an audience.
 */
public final class ExportToFacebookOperation extends AbstractHttpPostMessage<Void> {

    /**
     * Sent by enum name, so renaming a constant changes what the service receives.
     */
    public enum PrivacySetting {
        PUBLIC,
        FRIENDS,
        ONLYME
    }

    private final ObjectID mediaItemId;
    private final String caption;
    private final PrivacySetting privacy;

    public ExportToFacebookOperation(HttpFactory httpFactory, ObjectID mediaItemId, String caption,
                                     PrivacySetting privacy) throws InvalidParameterException {
        super(httpFactory, RestClient.MetricsEvent.ExportToFacebook);
        // Checked after super, which only stores fields; caption may be null.
        if (mediaItemId == null || privacy == null) {
            throw new InvalidParameterException("A photo and a privacy setting are needed");
        }
        this.mediaItemId = mediaItemId;
        this.caption = caption;
        this.privacy = privacy;
    }

    @Override
    protected JSONObject getRequestBody() throws TerminalException {
        try {
            // Example: photo id X, caption "Beach" and FRIENDS give
            // {"photoIdList":["X"],"caption":"Beach","privacy":"FRIENDS"}. A null caption is left
            // out, because org.json's put removes a key whose value is null.
            return new JSONObject().put("photoIdList", new JSONArray().put(mediaItemId.toString()))
                    .put("caption", caption).put("privacy", privacy.name());
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }

    @Override
    protected URI getURI(String baseUrl) {
        // The base URL ends in a slash, so the path is appended without adding one.
        return URI.create(baseUrl + "social/Facebook/export/CUSTOMER_ID/");
    }

    @Override
    public Void buildResponse(JSONObject jsonObject) {
        return null;
    }
}
