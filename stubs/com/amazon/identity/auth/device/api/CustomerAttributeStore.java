// Stand-in for the sign-in platform's customer attributes (com.amazon.identity.auth.device.api):
// an account's attributes are the user data of the device's Amazon account (see
// com.amazon.dcp.sso.AmazonAccountManager) whose identifier is the given directed id. A request
// for an account that is not on the device fails.
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.amazon.dcp.sso.AmazonAccountManager;

import java.util.EnumSet;

public class CustomerAttributeStore {

    private static final String KEY_VALUE = "value_key";

    private final AmazonAccountManager accountManager;

    private CustomerAttributeStore(final Context context) {
        accountManager = new AmazonAccountManager(context);
    }

    public static CustomerAttributeStore getInstance(final Context context) {
        return new CustomerAttributeStore(context);
    }

    /** The answer is ready at once; callback and options are not used. */
    public MAPFuture<Bundle> getAttribute(final String directedId, final String key, final Object callback,
            final EnumSet<?> options) {
        for (final Account account : accountManager.getSessionUsers()) {
            if (accountManager.getAccountIdentifer(account).equals(directedId)) {
                final Bundle result = new Bundle();
                result.putString(KEY_VALUE, accountManager.getUserData(account, key));
                return new MAPFuture<Bundle>(result, null);
            }
        }
        return new MAPFuture<Bundle>(null, "No account " + directedId + " on this device");
    }

    /** Returns the attribute's value; attributes have no defaults here, so an unset one is null. */
    public static String getValueOrAttributeDefault(final Bundle result) {
        return result.getString(KEY_VALUE);
    }
}
