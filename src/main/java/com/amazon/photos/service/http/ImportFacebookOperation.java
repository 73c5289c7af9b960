/*
 * Issues a POST with no body that asks the service to import the customer's Facebook photos, and
 * reports through its Boolean result whether the reply says photos were found. The URI is the API
 * path plus the fixed import resource. buildResponse defaults to true when the hasPhotos flag is
 * absent or unreadable. Equality and hash code depend on apiPath alone, so two operations for the
 * same path compare equal.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.Log;
import com.amazon.photos.metrics.MetricsEvent;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportFacebookOperation extends SennaHttpClient.AbstractSennaHttpPostMessage<Boolean> {
    private static final String TAG = "ImportFacebookOperation";

    @CheckForNull
    private final String apiPath;
    private static final String REQUEST_URI = "social/Facebook/import/CUSTOMER_ID/";

    public ImportFacebookOperation(@CheckForNull final String apiPath, @CheckForNull AuthenticationMethod authMethod) throws InvalidParameterException {
        super(authMethod, MetricsEvent.SENNA_IMPORT_FACEBOOK);
        this.apiPath = apiPath;
    }

    @Override
    @CheckForNull
    protected JSONObject getRequestBody() { return null; }

    @Override
    protected URI getURI() {
        // apiPath is prepended verbatim and must end with a slash.
        return URI.create(apiPath + REQUEST_URI);
    }

    @Override
    @CheckForNull
    protected Boolean buildResponse(final JSONObject response) {
        Log.v(TAG, "Senna Import Facebook Succeeded");
        // Defaults to true, so a reply without the flag is treated as having photos to import.
        boolean hasPhotos = true;

        final String HAS_PHOTOS_JSON_KEY = "hasPhotos";
        if (response.has(HAS_PHOTOS_JSON_KEY)) {
            try {
                // The cast assumes a JSON boolean; a JSONException here is only logged and the
                // default of true is kept.
                hasPhotos = (Boolean) response.get(HAS_PHOTOS_JSON_KEY);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException in Facebook Import", e);
            }
        }

        return hasPhotos;
    }

    @Override
    public String toString() {
        return "ImportFacebookOperation []";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only apiPath feeds the hash, matching equals, which compares nothing else.
        result = prime * result + ((apiPath == null) ? 0 : apiPath.hashCode());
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
        ImportFacebookOperation other = (ImportFacebookOperation) obj;
        if (apiPath == null) {
            if (other.apiPath != null)
                return false;
        } else if (!apiPath.equals(other.apiPath))
            return false;
        return true;
    }
}
