/*
 * Gateway that every cloud operation goes through. Operations take the base URL from getBaseUrl,
 * which asks the EndpointManager this factory owns. They build requests signed for the device's
 * account with createGet or createPost, then send them with execute, which checks connectivity and
 * maps each answer to JSON or to a transient or terminal exception. The EndpointManager runs its
 * own discovery and setup through this same factory, and account changes clear its endpoint.
 */
package com.amazon.gallery.framework.network.http.rest.http;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.gallery.framework.data.account.AccountChangeListener;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.dcp.sso.AuthenticatedHttpGet;
import com.amazon.dcp.sso.AuthenticatedHttpPost;
import com.amazon.dcp.sso.AuthenticationAwareHttpClient;
import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.dcp.sso.AuthenticationMethodFactory;
import com.amazon.dcp.sso.AuthenticationType;
import com.amazon.dcp.sso.NoCredentialsException;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.exceptions.AccountLockedException;
import com.amazon.gallery.framework.network.exceptions.CloudStorageLimitException;
import com.amazon.gallery.framework.network.exceptions.NoNetworkException;
import com.amazon.gallery.framework.network.exceptions.SndsNoLinkedFacebookAccountException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.account.EndpointManager;
import com.amazon.gallery.framework.network.upload.DeviceAttributeStore;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the requests of the cloud service's operations, signed for the device's Amazon account,
 * sends them, and turns the answers into JSON or into the exceptions the callers handle. It also
 * holds the endpoint the operations' paths are relative to.
 */
public class HttpFactory implements AccountChangeListener {
    private static final String TAG = HttpFactory.class.getName();
    /** The header that names the service's error. */
    private static final String ERROR_TYPE_HEADER = "x-amzn-ErrorType";

    private final Context context;
    private final HttpClient httpClient;
    private final NetworkConnectivity networkConnectivity;
    private final EndpointManager endpointManager;

    /**
     * @param discoveryUrl the discovery service's URL (the endpoint_discovery_url setting)
     */
    public HttpFactory(Context context, HttpClient httpClient, NetworkConnectivity networkConnectivity,
                       DeviceAttributeStore deviceAttributeStore, String discoveryUrl) {
        this.context = context;
        this.httpClient = new AuthenticationAwareHttpClient(httpClient);
        this.networkConnectivity = networkConnectivity;
        // The manager receives this factory, so its discovery and setup requests go through
        // execute with the same connectivity check and error mapping as every other call.
        this.endpointManager = new EndpointManager(this, deviceAttributeStore,
                context.getSharedPreferences("galleryKindleSharedPrefs", Context.MODE_PRIVATE), discoveryUrl);
    }

    public final EndpointManager getEndpointManager() {
        return endpointManager;
    }

    /**
     * Another account may be served elsewhere, so its endpoint is found anew.
     */
    @Override
    public final void onAccountRegistered() {
        endpointManager.clear();
    }

    @Override
    public final void onAccountDeregistered() {
        // Sign-out also clears the endpoint, so nothing of the previous account's endpoint
        // survives in memory or in preferences.
        endpointManager.clear();
    }

    /**
     * The URL the operations' paths are appended to; it ends with a slash.
     */
    public final String getBaseUrl() throws TerminalException {
        // The first call after a clear blocks on discovery and possibly on account setup; later
        // calls return the cached value.
        return endpointManager.getEndpoint().getEndpoint();
    }

    public final HttpGet createGet(URI uri) throws TerminalException {
        return new AuthenticatedHttpGet(uri, getAuthenticationMethod());
    }

    public final HttpPost createPost(URI uri) throws TerminalException {
        return new AuthenticatedHttpPost(uri, getAuthenticationMethod());
    }

    private AuthenticationMethod getAuthenticationMethod() throws TerminalException {
        // Looked up on each request, so a request made after the account changes is signed for the
        // current account.
        Account account = AmazonAccountManager.getAmazonAccount(context);
        if (account == null) {
            throw new TerminalException("No registered account");
        }
        return new AuthenticationMethodFactory(context, account).newAuthenticationMethod(AuthenticationType.OAuth);
    }

    /**
     * Sends the request and returns the JSON of a 200 answer (an empty object when it has no
     * body). 429 and 5xx answers and I/O failures are transient; an expired token is dropped from
     * the account, so that sign-in gives a new one, and is terminal like the other 4xx answers.
     */
    public final JSONObject execute(HttpUriRequest request, RestClient.MetricsEvent metricsEvent)
            throws TerminalException, TransientException {
        // Checked first, so nothing is sent or logged while the device is offline.
        if (!networkConnectivity.isNetworkConnected()) {
            throw new NoNetworkException();
        }
        String uri = request.getURI().toString();
        GLogger.d(TAG, "%s %s (%s)", request.getMethod(), uri, metricsEvent);
        HttpEntity entity = null;
        try {
            HttpResponse response = httpClient.execute(request);
            entity = response.getEntity();
            // The whole body is read before the status is checked, so error answers are drained as
            // well; a missing entity reads as an empty string.
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                // A 200 with an empty body gives {} rather than a parse failure. A body that is
                // not a JSON object raises JSONException, which is mapped below to a terminal
                // error.
                return body.isEmpty() ? new JSONObject() : new JSONObject(body);
            }
            // Example: 429, 500 and 503 are transient. 401, 404 and any other status, including
            // 201 and 302, fall through to the error-header checks.
            if (status == 429 || status >= 500) {
                throw new TransientException(uri, response.getStatusLine());
            }
            Header errorType = response.getFirstHeader(ERROR_TYPE_HEADER);
            // A missing header reads as an empty string, which matches no branch below and ends in
            // the generic TerminalException.
            String error = errorType == null ? "" : errorType.getValue();
            // Uses contains rather than equals, so the name is found even when the header value
            // has text before or after it.
            if (error.contains("InvalidTokenError")) {
                // Nothing is thrown here: once the token is invalidated, the call falls through to
                // the generic TerminalException below.
                invalidateToken(request);
            } else if (error.contains("CloudStorageLimitExceeded")) {
                throw new CloudStorageLimitException(uri + ": " + error);
            } else if (error.contains("AccountLocked")) {
                throw new AccountLockedException(uri + ": " + error);
            } else if (error.contains("SndsNoLinkedFacebookAccountException")) {
                throw new SndsNoLinkedFacebookAccountException(uri + ": " + error);
            }
            throw new TerminalException(uri, response.getStatusLine());
        } catch (NoCredentialsException e) {
            throw new TerminalException("No registered account", e);
        } catch (IOException e) {
            // I/O failures, such as a dropped connection or a failed body read, count as
            // transient.
            throw new TransientException(e);
        } catch (JSONException e) {
            throw new TerminalException(e);
        } finally {
            if (entity != null) {
                try {
                    // Releases whatever is left of the entity on every path, including the
                    // exceptions thrown above. A failure here is only logged, so it never replaces
                    // the result or the exception already under way.
                    EntityUtils.consume(entity);
                } catch (IOException e) {
                    GLogger.w(TAG, "Can't release the answer of %s", uri);
                }
            }
        }
    }

    private void invalidateToken(HttpUriRequest request) {
        // Without an Authorization header there is no token to drop, so nothing is invalidated.
        Header authorization = request.getFirstHeader("Authorization");
        if (authorization != null) {
            // Strips the scheme prefix: "Bearer abc123" gives "abc123", the token the account
            // manager is then told to forget.
            AccountManager.get(context).invalidateAuthToken(AmazonAccountManager.ACCOUNT_TYPE,
                    authorization.getValue().substring("Bearer ".length()));
        }
    }
}
