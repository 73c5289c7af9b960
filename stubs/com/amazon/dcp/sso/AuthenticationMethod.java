// Stand-in for the device's sign-in service (com.amazon.dcp.sso): signs requests with the token
// that the device's AccountManager holds for the account, under the type's name.
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.http.HttpRequest;

public class AuthenticationMethod {

    private final Context context;
    private final Account account;
    private final AuthenticationType type;

    AuthenticationMethod(Context context, Account account, AuthenticationType type) {
        this.context = context;
        this.account = account;
        this.type = type;
    }

    /** Adds the account's token to the request. */
    void sign(HttpRequest request) throws NoCredentialsException {
        final String token = AccountManager.get(context).peekAuthToken(account, type.name());
        if (token == null) {
            throw new NoCredentialsException("No " + type + " token for " + account.name);
        }
        request.setHeader("Authorization", "Bearer " + token);
    }
}
