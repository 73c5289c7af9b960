/*
 * Parses a service URL once, when constructed, into an HttpHost of scheme, host and port plus a
 * base path that always ends in a slash. It also keeps the raw string and whether the customer
 * already exists. A null, malformed or hostless URL leaves host and path null instead of failing,
 * so callers test getHttpHost for null before sending.
 */
package com.amazon.photos.service.http;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URI;

import org.apache.http.HttpHost;

/**
 * Where the customer's cloud service answers: a URL such as https://host/api/, whose host and
 * path the requests are sent to. An endpoint made without a URL is not known yet.
 */
public class Endpoint {

    @CheckForNull
    private final String endpoint;
    private final boolean customerExists;
    @CheckForNull
    private final HttpHost httpHost;
    @CheckForNull
    private final String httpPath;

    /**
     * An endpoint not known yet.
     */
    public Endpoint() {
        this(null, false);
    }

    /**
     * @param endpoint the service URL
     * @param customerExists whether the service already holds an account for the customer
     */
    public Endpoint(@CheckForNull final String endpoint, final boolean customerExists) {
        this.endpoint = endpoint;
        this.customerExists = customerExists;
        HttpHost host = null;
        String path = null;
        if (endpoint != null) {
            try {
                final URI uri = URI.create(endpoint);
                if (uri.getHost() != null) {
                    host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
                    path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                }
            } catch (final IllegalArgumentException e) {
                // URI.create rejects badly formed text with IllegalArgumentException; the endpoint
                // still keeps its raw string but has no host.
                host = null;
            }
        }
        this.httpHost = host;
        // The path is kept only alongside a host, so the two are always null together.
        this.httpPath = host == null ? null : path;
    }

    @CheckForNull
    public String getEndpoint() {
        return endpoint;
    }

    public boolean customerExists() {
        return customerExists;
    }

    @CheckForNull
    public HttpHost getHttpHost() {
        return httpHost;
    }

    /**
     * @return the scheme, host and port, or null if the URL has none.
     */
    @CheckForNull
    public String getHttpHostString() {
        return httpHost == null ? null : httpHost.toURI();
    }

    /**
     * @return the path the operations append their own to, ending in a slash; null if the URL has
     *         no host.
     */
    @CheckForNull
    public String getHttpPath() {
        return httpPath;
    }

    @Override
    public String toString() {
        return "Endpoint [" + endpoint + "]";
    }
}
