// Stand-in for the device's sign-in service (com.amazon.dcp.sso): the Amazon account is the
// first Android account of the Amazon account type that the device's AccountManager holds.
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class AmazonAccountManager {

    /** The Android account type of Amazon accounts. */
    public static final String ACCOUNT_TYPE = "com.amazon.account";

    /** The user data key of the account's id. */
    private static final String ACCOUNT_ID_KEY = "com.amazon.dcp.sso.property.account.acctId";

    private final AccountManager accountManager;

    public AmazonAccountManager(Context context) {
        accountManager = AccountManager.get(context);
    }

    public static boolean hasAmazonAccount(Context context) {
        return new AmazonAccountManager(context).hasAmazonAccount();
    }

    public static Account getAmazonAccount(Context context) {
        return new AmazonAccountManager(context).getAmazonAccount();
    }

    public boolean hasAmazonAccount() {
        return getAmazonAccount() != null;
    }

    /** Returns the signed-in Amazon account, or null. */
    public Account getAmazonAccount() {
        final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Returns the signed-in accounts. */
    public List<Account> getSessionUsers() {
        return Arrays.asList(accountManager.getAccountsByType(ACCOUNT_TYPE));
    }

    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    /** Returns the account's id, or its name when it has none. */
    public String getAccountIdentifer(Account account) {
        final String id = accountManager.getUserData(account, ACCOUNT_ID_KEY);
        return id != null ? id : account.name;
    }
}
