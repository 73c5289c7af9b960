/*
 * Creates Apache HTTP clients that carry the app's package name as user agent and a 30-second
 * connect and read timeout. Each client has a pooling connection manager, so threads can share one
 * client.
 */
package com.amazon.photos.utils;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpUtils {

    /** Connect and read time out, in milliseconds. */
    private static final int TIMEOUT_MILLIS = 30000;

    private HttpUtils() {
    }

    /**
     * @return a new HTTP client that names the app in its user agent. It keeps a pool of
     *         connections, so that several threads may send requests through it at once. (The
     *         client's newer builder can't be used: the platform carries its own copies of the SSL
     *         classes that the builder's socket factory needs.)
     */
    @SuppressWarnings("deprecation")
    public static HttpClient createHttpClient(final Context context) {
        final HttpParams params = new BasicHttpParams();
        // The connection timeout bounds opening the socket; the socket timeout bounds each wait
        // for data, not the whole response.
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        // The User-Agent header is the package name as it stands, with no version or platform text
        // added.
        HttpProtocolParams.setUserAgent(params, context.getPackageName());
        // Each call makes its own pool, so two clients share no connections.
        return new DefaultHttpClient(new PoolingClientConnectionManager(), params);
    }
}
