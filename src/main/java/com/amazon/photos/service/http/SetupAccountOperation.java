/*
 * Builds the account setup POST request for the Senna HTTP client. The base class drives the call:
 * it asks getURI for the endpoint, getRequestBody for a JSON body describing this device, and
 * buildResponse to turn the reply into AccountDetails. The only per-instance state is the API path
 * given at construction, which both the URI and equality depend on.
 */
package com.amazon.photos.service.http;

import android.os.Build;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.Log;
import com.amazon.photos.metrics.MetricsEvent;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an account setup request for the senna service
 */
public class SetupAccountOperation extends SennaHttpClient.AbstractSennaHttpPostMessage<AccountDetails> {

    private final static String TAG = SetupAccountOperation.class.getSimpleName();

    /**
     * Appended directly to apiPath with no separator, so apiPath must already end with a slash for
     * the path to join correctly.
     */
    private static final String REQUEST_URI = "account/setup/CUSTOMER_ID?";

    @CheckForNull
    private final String apiPath;

    /**
     * Create a SetupAccountOperation request
     * @param httpPath http path
     * @param authenticationMethod authentication method for the request
     */
    public SetupAccountOperation(@CheckForNull final String httpPath,
                                 @CheckForNull final AuthenticationMethod authenticationMethod)
    throws InvalidParameterException {
        super(authenticationMethod, MetricsEvent.SENNA_SETUP_ACCOUNT);
        this.apiPath = httpPath;
    }

    @Override
    @CheckForNull
    protected JSONObject getRequestBody() throws TerminalException {
        // The body has the shape {"deviceId": {"deviceType": model, "deviceSerialNumber":
        // serial}}, both values read from android.os.Build for the running device.
        final JSONObject result = new JSONObject();

        JSONObject deviceDetails = new JSONObject();
        try {
            deviceDetails.put("deviceType", Build.MODEL);
            deviceDetails.put("deviceSerialNumber", Build.SERIAL);

            result.put("deviceId", deviceDetails);
        } catch (final JSONException e) {
            // JSON failures are wrapped as TerminalException, which the signature declares in
            // place of JSONException.
            throw new TerminalException(e);
        }

        return result;
    }

    @Override
    protected URI getURI() {
        return URI.create(apiPath + REQUEST_URI);
    }

    @Override
    @CheckForNull
    protected AccountDetails buildResponse(final JSONObject jsonObject) {
        Log.v(TAG, "Senna Account Create Succeeded");
        final AccountDetails accountDetails = new AccountDetails();
        // The opt getters tolerate missing keys: an absent status becomes an empty string, and an
        // absent capacity, usage or freespace becomes 0, so a partial reply still yields an
        // AccountDetails.
        accountDetails.setStatus(jsonObject.optString("status"));
        accountDetails.setCapacity(jsonObject.optLong("capacity"));
        accountDetails.setUsage(jsonObject.optLong("usage"));
        accountDetails.setFreespace(jsonObject.optLong("freespace"));
        return accountDetails;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only apiPath feeds the hash, matching equals; a null path contributes 0, so that case
        // hashes to 31.
        result = prime * result + ((apiPath == null) ? 0 : apiPath.hashCode());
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
        SetupAccountOperation other = (SetupAccountOperation) obj;
        if (apiPath == null) {
            if (other.apiPath != null) {
                return false;
            }
        } else if (!apiPath.equals(other.apiPath)) {
            return false;
        }
        return true;
    }
}
