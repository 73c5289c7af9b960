/*
 * Supplies the same sticky endpoint whatever the retry count, so every retry goes to one fixed
 * address.
 */
package com.amazon.gallery.framework.network.http.rest.account;

public final class OneBoxHttpConfig implements HttpConfig {

    @Override
    public boolean isDefaultEndpointSticky() {
        return true;
    }

    @Override
    public Endpoint getDefaultEndpoint(int retryCount) {
        return new Endpoint("http://www.amazon.com/photos1box/api/", true);
    }
}
