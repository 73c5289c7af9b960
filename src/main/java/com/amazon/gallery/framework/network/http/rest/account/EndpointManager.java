/*
 * Resolves the service endpoint once per account and caches it both in memory and in
 * SharedPreferences. getEndpoint returns the cached endpoint, or else asks the discovery URL, runs
 * account setup when the answer reports no account, and stores the result. clear drops both
 * caches. Every method locks the manager, so only one discovery runs at a time.
 */
package com.amazon.gallery.framework.network.http.rest.account;

import android.content.SharedPreferences;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;
import com.amazon.gallery.framework.network.http.senna.operations.SetupAccountOperation;
import com.amazon.gallery.framework.network.upload.DeviceAttributeStore;

import java.net.URI;

import org.json.JSONObject;

/**
 * Finds the customer's endpoint through the discovery service, whose URL is a setting
 * (endpoint_discovery_url), sets up the customer's account there when the service holds none, and
 * keeps the endpoint in the preferences.
 */
public final class EndpointManager {
    private static final String TAG = EndpointManager.class.getName();
    private static final String PREF_ENDPOINT = "endpointUrl";
    private static final String PREF_MARKETPLACE = "endpointMarketplace";

    private final HttpFactory httpFactory;
    private final DeviceAttributeStore deviceAttributeStore;
    private final SharedPreferences preferences;
    private final String discoveryUrl;
    /**
     * In-memory copy of the endpoint; it stays null until it is loaded from preferences or
     * discovered, and it is also set briefly while account setup runs.
     */
    private Endpoint endpoint;

    public EndpointManager(HttpFactory httpFactory, DeviceAttributeStore deviceAttributeStore,
                           SharedPreferences preferences, String discoveryUrl) {
        this.httpFactory = httpFactory;
        this.deviceAttributeStore = deviceAttributeStore;
        this.preferences = preferences;
        this.discoveryUrl = discoveryUrl;
    }

    /**
     * Forgets the endpoint found before.
     */
    public synchronized void clear() {
        endpoint = null;
        // apply writes the removal asynchronously, but the in-memory field is already null, so
        // this instance rediscovers on its next call.
        preferences.edit().remove(PREF_ENDPOINT).remove(PREF_MARKETPLACE).apply();
    }

    /**
     * The endpoint found before, or null.
     */
    public synchronized Endpoint getCachedEndpoint() {
        if (endpoint == null && preferences.contains(PREF_ENDPOINT)) {
            // Only endpoints that have passed setup are ever saved, so an endpoint rebuilt from
            // preferences is marked as having an account.
            endpoint = new Endpoint(preferences.getString(PREF_ENDPOINT, null), true,
                    preferences.getString(PREF_MARKETPLACE, null));
        }
        return endpoint;
    }

    /**
     * The cached endpoint, or else the one the discovery service names, once the customer's
     * account is set up there. Blocks on the network.
     */
    public synchronized Endpoint getEndpoint() throws TerminalException {
        if (getCachedEndpoint() != null) {
            return endpoint;
        }
        JSONObject response = NetworkExecutor.execute(new NetworkExecutor.NetworkOperation<JSONObject>() {
            @Override
            public JSONObject get() throws TerminalException, TransientException {
                return httpFactory.execute(httpFactory.createGet(URI.create(discoveryUrl)), RestClient.MetricsEvent.GetEndpoint);
            }
        });
        // optString gives an empty string when endpoint is missing, and the constructor turns that
        // into "/"; marketplace stays null when it is absent.
        Endpoint found = new Endpoint(response.optString("endpoint"), response.optBoolean("customerExists"),
                response.optString("marketplace", null));
        if (!found.customerExists()) {
            // While setup runs, getCachedEndpoint returns the found endpoint. The lock is
            // reentrant, so a getEndpoint call made on this thread during setup returns that
            // endpoint instead of starting discovery again.
            endpoint = found;
            try {
                Object details = NetworkExecutor.execute(new SetupAccountOperation(httpFactory, deviceAttributeStore));
                GLogger.i(TAG, "Account set up: %s", details);
            } finally {
                // Cleared whether setup succeeds or throws, so a failed setup leaves nothing
                // cached and the next call starts over with discovery.
                endpoint = null;
            }
            found = new Endpoint(found.getEndpoint(), true, found.getMarketplaceName());
        }
        endpoint = found;
        // Saved only once setup has succeeded or was not needed.
        preferences.edit().putString(PREF_ENDPOINT, found.getEndpoint())
                .putString(PREF_MARKETPLACE, found.getMarketplaceName()).apply();
        return endpoint;
    }
}
