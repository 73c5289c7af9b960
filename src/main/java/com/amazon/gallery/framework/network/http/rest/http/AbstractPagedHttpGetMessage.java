/*
 * Base for GET messages that read results one page at a time. Each parsed response either stores
 * its continuation token as the next request's startToken or marks the last page, after which
 * hasMore returns false. Subclasses only turn each page's JSON into a result.
 */
package com.amazon.gallery.framework.network.http.rest.http;

import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;

import org.json.JSONObject;

public abstract class AbstractPagedHttpGetMessage<T> extends AbstractHttpGetMessage<T> {
    private boolean lastPageReceived = false;

    public AbstractPagedHttpGetMessage(HttpFactory httpFactory, RestClient.MetricsEvent metricsEvent)
            throws InvalidParameterException {
        super(httpFactory, metricsEvent);
        // Each page request asks for at most 500 items.
        setParam("maxItems", String.valueOf(500));
    }

    @Override
    public final boolean hasMore() {
        return !lastPageReceived;
    }

    @Override
    public final T buildResponse(JSONObject jsonObject) throws TerminalException {
        // isNull is true both when nextToken is missing and when it is JSON null, so either one
        // ends paging.
        if (jsonObject.isNull("nextToken")) {
            lastPageReceived = true;
        } else {
            setParam("startToken", jsonObject.optString("nextToken"));
        }
        return buildPageResponse(jsonObject);
    }

    protected abstract T buildPageResponse(final JSONObject jsonObject) throws TerminalException;
}
