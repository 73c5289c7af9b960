/*
 * Builds a POST request that sets up the caller's account. getRequestBody reads the device type
 * and serial number from the store given at construction, getURI appends the setup path to the
 * base URL, and buildResponse copies the reply's status, capacity, usage and free space into an
 * AccountSetupDetails. The store is only read when the body is built, not in the constructor.
 */
package com.amazon.gallery.framework.network.http.senna.operations;

import android.util.Log;

import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.account.AccountSetupDetails;
import com.amazon.gallery.framework.network.http.rest.http.AbstractHttpPostMessage;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;
import com.amazon.gallery.framework.network.upload.DeviceAttributeStore;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to set up the caller's account and get its summary details.
 */
public final class SetupAccountOperation extends AbstractHttpPostMessage {

    private final DeviceAttributeStore deviceAttributeStore;

    @Override
    public final Object buildResponse(JSONObject jsonObject) throws TerminalException, TransientException {
        Log.v("SetupAccountOperation", "Senna Account Create Succeeded");

        AccountSetupDetails details = new AccountSetupDetails();
        // The opt getters return an empty string or 0 for a missing key, so a partial reply yields
        // default fields instead of an exception.
        details.status = jsonObject.optString("status");
        details.capacity = jsonObject.optLong("capacity");
        details.usage = jsonObject.optLong("usage");
        details.freespace = jsonObject.optLong("freespace");
        return details;
    }

    /**
     * Instantiates a new SetupAccountOperation.
     *
     * @param httpFactory The Http factory for creating the underlying REST message.
     * @param dAS         device information sent in the request body
     */
    public SetupAccountOperation(HttpFactory httpFactory, DeviceAttributeStore dAS) throws InvalidParameterException {
        super(httpFactory, RestClient.MetricsEvent.SetupAccount);
        deviceAttributeStore = dAS;
    }

    @Override
    protected final JSONObject getRequestBody() throws TerminalException {
        JSONObject deviceId = new JSONObject();
        JSONObject body = new JSONObject();

        // Produces {"deviceId":{"deviceType":…,"deviceSerialNumber":…}}, and any JSONException
        // from put is rethrown as a TerminalException.
        try {
            deviceId.put("deviceType", deviceAttributeStore.getDeviceType());
            deviceId.put("deviceSerialNumber",
                    deviceAttributeStore.getDeviceSerialNumber());
            body.put("deviceId", deviceId);
        } catch (JSONException e) {
            throw new TerminalException(e);
        }

        return body;
    }

    @Override
    protected final URI getURI(String baseUrl) {
        // The path ends in the literal CUSTOMER_ID segment followed by a bare "?" with no query.
        return URI.create(baseUrl + "account/setup/CUSTOMER_ID?");
    }

    /**
     * Equality and hashing both defer to the superclass, so they stay consistent with each other.
     */
    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final boolean equals(final Object obj) {
        return super.equals(obj);
    }
}
