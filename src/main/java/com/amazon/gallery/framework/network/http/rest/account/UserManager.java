package com.amazon.gallery.framework.network.http.rest.account;

import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;

/**
 * The signed-in user, as the views and the device attributes know it.
 */
public class UserManager {
    private final ActiveAccountAccessor accountAccessor;

    public UserManager(ActiveAccountAccessor accountAccessor) {
        this.accountAccessor = accountAccessor;
    }

    /**
     * The account's identifier, or null when no one is signed in.
     */
    public String getAccount() {
        return accountAccessor.getActiveAccount();
    }
}
