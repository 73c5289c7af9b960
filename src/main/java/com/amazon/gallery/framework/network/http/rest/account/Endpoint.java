/*
 * Immutable value for one discovered service endpoint. The constructor normalizes the URL.
 * getMarketplace maps the raw marketplace string onto the enum on each call, while
 * getMarketplaceName returns it unchanged.
 */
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

    /**
     * The customer's marketplace; one that this app doesn't tell apart is UNKNOWN.
     */
    public Marketplace getMarketplace() {
        for (Marketplace value : Marketplace.values()) {
            // The comparison ignores case and is false for a null name, so "china" gives CHINA
            // while a missing marketplace gives UNKNOWN.
            if (value.name().equalsIgnoreCase(marketplace)) {
                return value;
            }
        }
        return Marketplace.UNKNOWN;
    }

    public String getMarketplaceName() {
        return marketplace;
    }

    public enum Marketplace {
        CHINA,
        UNKNOWN
    }

    @Override
    public String toString() {
        return "Endpoint [" + endpoint + ", customerExists=" + customerExists + ", marketplace=" + marketplace + "]";
    }
}
