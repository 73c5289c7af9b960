package com.amazon.photos.utils;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

public final class HttpUtils {

    /** Connect and read time out, in milliseconds. */
    private static final int TIMEOUT_MILLIS = 30000;

    private HttpUtils() {
    }

    /**
     * @return a new HTTP client that names the app in its user agent.
     */
    public static HttpClient createHttpClient(final Context context) {
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MILLIS)
                .setSocketTimeout(TIMEOUT_MILLIS)
                .build();
        return HttpClientBuilder.create()
                .setUserAgent(context.getPackageName())
                .setDefaultRequestConfig(config)
                .build();
    }
}
