/*
 * Holds the account status and three storage figures, filled field by field through setters. They
 * are readable only through toString, which prints all four. Fields never set keep their defaults:
 * a null status and zero figures.
 */
package com.amazon.photos.service.http;

/**
 * The state and storage figures of the customer's cloud account.
 */
public class AccountDetails {

    private String status;
    private long capacity;
    private long usage;
    private long freespace;

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setCapacity(final long capacity) {
        this.capacity = capacity;
    }

    public void setUsage(final long usage) {
        this.usage = usage;
    }

    public void setFreespace(final long freespace) {
        this.freespace = freespace;
    }

    @Override
    public String toString() {
        return "AccountDetails [status=" + status + ", capacity=" + capacity + ", usage=" + usage + ", freespace="
                + freespace + "]";
    }
}
