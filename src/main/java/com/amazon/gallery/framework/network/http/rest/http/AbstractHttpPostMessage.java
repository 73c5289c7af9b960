/*
 * Base for POST operations. get resolves the base URL, lets the subclass build the path and the
 * JSON body, sends the request through HttpFactory, and hands the JSON answer to buildResponse.
 */
package com.amazon.gallery.framework.network.http.rest.http;

import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.rest.RestClient;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * A POST of the cloud service whose body is the message's JSON.
 */
public abstract class AbstractHttpPostMessage<T> implements RestClient.Operation<T> {
    protected final HttpFactory httpFactory;
    protected final RestClient.MetricsEvent metricsEvent;

    public AbstractHttpPostMessage(HttpFactory httpFactory, RestClient.MetricsEvent metricsEvent)
            throws InvalidParameterException {
        this.httpFactory = httpFactory;
        this.metricsEvent = metricsEvent;
    }

    @Override
    public T get() throws TerminalException, TransientException {
        // getBaseUrl may block on endpoint discovery and account setup the first time it is called
        // after sign-in.
        HttpPost request = httpFactory.createPost(getURI(httpFactory.getBaseUrl()));
        // The entity must be set before execute, which sends the request as it stands.
        request.setEntity(getRequestEntity());
        return buildResponse(httpFactory.execute(request, metricsEvent));
    }

    protected HttpEntity getRequestEntity() throws TerminalException {
        // ContentType.APPLICATION_JSON sends the body as application/json in UTF-8; a subclass can
        // override this method to send another entity.
        return new StringEntity(getRequestBody().toString(), ContentType.APPLICATION_JSON);
    }

    protected abstract JSONObject getRequestBody() throws TerminalException;

    protected abstract URI getURI(String baseUrl);

    public abstract T buildResponse(JSONObject jsonObject) throws TerminalException, TransientException;

    @Override
    public String toString() {
        // Returns only the class name, so logs never include the request body.
        return getClass().getSimpleName();
    }
}
