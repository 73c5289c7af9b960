/*
 * Reports the id of the account the app acts for. It reads the id from the active account accessor
 * each time it is asked, so it follows account changes without caching.
 */
package com.amazon.gallery.framework.kindle.auth;

import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;

/**
 * The Amazon account the app acts for.
 */
public class AuthenticationManager {
    private final ActiveAccountAccessor accountAccessor;

    public AuthenticationManager(ActiveAccountAccessor accountAccessor) {
        this.accountAccessor = accountAccessor;
    }

    /**
     * The account's id, or null when the device has no account.
     */
    public String getAccountId() {
        return accountAccessor.getActiveAccount();
    }
}
