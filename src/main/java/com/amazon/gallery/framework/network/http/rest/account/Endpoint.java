package com.amazon.gallery.framework.network.http.rest.account;

/**
 * Where the customer's cloud service answers: a URL such as http://host/api/, which the
 * operations append their paths to, whether the service already holds an account for the
 * customer, and the customer's marketplace.
 */
public final class Endpoint {
    private final String endpoint;
    private final boolean customerExists;
    private final String marketplace;

    public Endpoint(String endpoint, boolean customerExists) {
        this(endpoint, customerExists, null);
    }

    public Endpoint(String endpoint, boolean customerExists, String marketplace) {
        this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        this.customerExists = customerExists;
        this.marketplace = marketplace;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public boolean customerExists() {
        return customerExists;
    }

    public String getMarketplace() {
        return marketplace;
    }

    @Override
    public String toString() {
        return "Endpoint [" + endpoint + ", customerExists=" + customerExists + ", marketplace=" + marketplace + "]";
    }
}
