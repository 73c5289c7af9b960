/*
 * Base for GET operations. Subclasses give the path through getURI and parse the JSON answer in
 * buildResponse. get builds the encoded query from the parameters, sends the request through
 * HttpFactory and marks the message answered. Unless a subclass overrides it, hasMore turns false
 * after the first successful get.
 */
package com.amazon.gallery.framework.network.http.rest.http;

import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.rest.RestClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A GET of the cloud service whose query holds the message's parameters; a parameter set to
 * several values is sent once for each.
 */
public abstract class AbstractHttpGetMessage<T> implements RestClient.Operation<T> {
    protected final HttpFactory httpFactory;
    protected final RestClient.MetricsEvent metricsEvent;
    /**
     * LinkedHashMap keeps keys in the order they were first set, so the query string is built in a
     * stable order.
     */
    private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    private boolean answered = false;

    public AbstractHttpGetMessage(HttpFactory httpFactory, RestClient.MetricsEvent metricsEvent) {
        this.httpFactory = httpFactory;
        this.metricsEvent = metricsEvent;
    }

    public final void setParam(String key, String value) {
        setParams(key, value);
    }

    public final void setParams(String key, String... values) {
        // Replaces any values set earlier for the key. An empty varargs list keeps the key in the
        // map but sends nothing for it.
        params.put(key, new ArrayList<String>(Arrays.asList(values)));
    }

    /**
     * A plain GET has one answer; paged messages have more until their last page.
     */
    public boolean hasMore() {
        return !answered;
    }

    @Override
    public T get() throws TerminalException, TransientException {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                for (String value : param.getValue()) {
                    // Example: setting mediaType=photo and then width=300 gives
                    // ?mediaType=photo&width=300. A following setParams("id","a b","c") adds
                    // &id=a+b&id=c, because URLEncoder turns spaces into plus signs.
                    query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new TerminalException(e);
        }
        URI uri = URI.create(getURI(httpFactory.getBaseUrl()).toString() + query);
        T response = buildResponse(httpFactory.execute(httpFactory.createGet(uri), metricsEvent));
        // Set only after buildResponse returns, so a failed call leaves hasMore true.
        answered = true;
        return response;
    }

    protected abstract URI getURI(String baseUrl);

    public abstract T buildResponse(JSONObject jsonObject) throws TerminalException, TransientException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + params;
    }
}
