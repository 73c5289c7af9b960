/*
 * Reads the active account through ActiveAccountAccessor on every call and keeps no state of its
 * own, so the account-change callbacks have nothing to update.
 */
package com.amazon.gallery.framework.network.http.rest.account;

import com.amazon.gallery.framework.data.account.AccountChangeListener;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;

/**
 * The signed-in user, as the views and the device attributes know it.
 */
public class UserManager implements AccountChangeListener {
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

    /**
     * The account is read on each call, so there is nothing to refresh.
     */
    @Override
    public void onAccountRegistered() {
    }

    /**
     * Sign-out needs no cleanup for the same reason, and later getAccount calls reflect whatever
     * the accessor reports.
     */
    @Override
    public void onAccountDeregistered() {
    }
}
