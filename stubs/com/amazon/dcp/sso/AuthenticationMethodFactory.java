// Stand-in for the device's sign-in service (com.amazon.dcp.sso): makes the signing methods of
// an account.
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.Context;

public class AuthenticationMethodFactory {

    private final Context context;
    private final Account account;

    public AuthenticationMethodFactory(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    public AuthenticationMethod newAuthenticationMethod(AuthenticationType type) {
        return new AuthenticationMethod(context, account, type);
    }
}
