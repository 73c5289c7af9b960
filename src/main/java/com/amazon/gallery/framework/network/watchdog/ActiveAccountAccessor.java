/*
 * Looks up the signed-in Amazon account through the Amazon account manager on every call, with no
 * caching, and hands out that account's identifier string.
 */
package com.amazon.gallery.framework.network.watchdog;

import android.accounts.Account;
import android.content.Context;

import com.amazon.dcp.sso.AmazonAccountManager;

/**
 * The Amazon account the device is signed in with, which the cloud operations act for.
 */
public class ActiveAccountAccessor {
    private final AmazonAccountManager accountManager;

    public ActiveAccountAccessor(Context context) {
        this.accountManager = new AmazonAccountManager(context);
    }

    /**
     * The account's identifier, or null when the device has no Amazon account.
     */
    public String getActiveAccount() {
        Account account = accountManager.getAmazonAccount();
        return account == null ? null : accountManager.getAccountIdentifer(account);
    }

    public boolean hasActiveAccount() {
        // This queries the account manager again each time, so the answer follows sign-in and
        // sign-out right away.
        return getActiveAccount() != null;
    }
}
