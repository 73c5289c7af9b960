/*
 * Holds an account's status with its capacity, usage and free space as public fields, and prints
 * them with the object's identity hash for logging.
 */
package com.amazon.gallery.framework.network.http.rest.account;

/**
 * Represents details on account status and quota
 */
public final class AccountSetupDetails {
    public String status;
    public long capacity;
    public long usage;
    public long freespace;

    @Override
    public final String toString() {
        return String.format("%s@%s[status=%s, capacity=%s, usage=%s, freespace=%s",
                "AccountSetupDetails", Integer.toHexString(hashCode()), status,  capacity, usage, freespace);
    }
}
