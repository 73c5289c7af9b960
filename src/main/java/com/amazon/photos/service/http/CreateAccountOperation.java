/*
 * Builds the PUT request that creates an account. The constructor URL-encodes the terms-of-use
 * version into a query string, and getURI joins the API path, the fixed resource path and that
 * query. getRequestBody sends the device model and serial number. buildResponse only logs and
 * returns null, because the result type is Void.
 */
package com.amazon.photos.service.http;

import android.os.Build;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.Log;
import com.amazon.photos.metrics.MetricsEvent;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import javax.annotation.CheckForNull;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountOperation extends SennaHttpClient.AbstractSennaHttpPutMessage<Void> {
    private static final String TAG = "CreateAccountOperation";
    private static final String REQUEST_URI = "account/create/CUSTOMER_ID?";

    @CheckForNull
    private final String apiPath;
    private String urlArguments;
    
    public CreateAccountOperation(@CheckForNull String apiPath, @CheckForNull final AuthenticationMethod oauthMethod, String touVersion) throws InvalidParameterException {
        super(oauthMethod, MetricsEvent.SENNA_CREATE_ACCOUNT);
        this.apiPath = apiPath;
        
        try {
            // UTF-8 is a charset every Java platform must support, so the catch exists only to
            // satisfy the checked exception. A version "2 1" becomes termsOfUse=2+1.
            urlArguments = "termsOfUse="
                    + URLEncoder.encode(touVersion, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InvalidParameterException("Failed to encode create account URL", e);
        }
    }
    
    @Override
    @CheckForNull
    protected JSONObject getRequestBody() throws TerminalException {
        JSONObject data = new JSONObject();
        JSONObject deviceId = new JSONObject();
        try {
            deviceId.put("deviceType", Build.MODEL);
            deviceId.put("deviceSerialNumber", Build.SERIAL);
            data.put("deviceId", deviceId);
            return data;
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }

    @Override
    protected URI getURI() {
        // apiPath is joined as it stands, so it must carry its own trailing separator; apiPath
        // "base/" gives base/account/create/CUSTOMER_ID?termsOfUse=2+1.
        return URI.create(apiPath + REQUEST_URI + urlArguments);
    }

    @Override
    @CheckForNull
    protected Void buildResponse(JSONObject response) {
        Log.v(TAG, "Senna Account Create Succeeded");
        return null;
    }
    
    @Override
    public String toString() {
        return "CreateAccountOperation [urlArguments=" + urlArguments + "]";
    }
}
