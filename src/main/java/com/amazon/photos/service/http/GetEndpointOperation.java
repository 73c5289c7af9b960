/*
 * Fetches the customer's service endpoint with a GET to a discovery URL read from an app string
 * resource. It then turns the JSON answer into an Endpoint.
 */
package com.amazon.photos.service.http;

import com.amazon.dcp.sso.AuthenticationMethod;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.R;
import com.amazon.photos.metrics.MetricsEvent;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET of the customer's service endpoint from the discovery service, whose URL is the
 * endpoint_discovery_url setting. The answer names the endpoint URL and whether the customer
 * already has an account there.
 */
public class GetEndpointOperation extends SennaHttpClient.AbstractSennaHttpGetMessage<Endpoint> {

    public GetEndpointOperation(@CheckForNull final AuthenticationMethod authMethod) {
        super(authMethod, MetricsEvent.SENNA_GET_ENDPOINT);
    }

    @Override
    protected URI getURI() {
        // Reads the URL afresh each time, through a new context from GlobalScope.
        return URI.create(GlobalScope.getInstance().createContext().getString(R.string.endpoint_discovery_url));
    }

    @Override
    @NonNull
    protected Endpoint buildResponse(@NonNull final JSONObject response) throws TerminalException {
        try {
            // "endpoint" is required: if it is missing, JSONException becomes a TerminalException,
            // so the call is not retried. "customerExists" is optional and is false when absent.
            // An endpoint string that does not parse still yields an Endpoint, with a null host.
            return new Endpoint(response.getString("endpoint"), response.optBoolean("customerExists"));
        } catch (final JSONException e) {
            throw new TerminalException(e);
        }
    }

    @Override
    public String toString() {
        return "GetEndpointOperation";
    }
}
