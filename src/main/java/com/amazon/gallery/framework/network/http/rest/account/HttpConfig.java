package com.amazon.gallery.framework.network.http.rest.account;

/**
 * Supplies the endpoint to call, which may change with the retry count, and whether it stays
 * fixed.
 */
public interface HttpConfig {

    /**
     * Gets if the default endpoint returned by {@link #getDefaultEndpoint(int)} wants to be sticky or not
     * @return true if it should be sticky
     */
    boolean isDefaultEndpointSticky();

    /**
     * Gets the default endpoint to hit that's given by the implementing class
     * @param retryCount The amount of times we've retried a failed operation
     * @return The endpoint to use
     */
    Endpoint getDefaultEndpoint(int retryCount);
}
