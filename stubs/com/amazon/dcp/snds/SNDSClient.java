// Stand-in for the device's social network service (com.amazon.dcp.snds): whether a social
// network account is linked to the Amazon account is kept in that account's user data.
package com.amazon.dcp.snds;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class SNDSClient {

    private final AccountManager accountManager;

    public SNDSClient(Context context) {
        accountManager = AccountManager.get(context);
    }

    private static String key(SNDSConstants.SocialNetworkType type) {
        return "com.amazon.dcp.snds.linked." + type.name();
    }

    public boolean isSocialNetworkAccountLinked(Account account, SNDSConstants.SocialNetworkType type) {
        return Boolean.parseBoolean(accountManager.getUserData(account, key(type)));
    }

    public void setSocialNetworkAccountLinkStatus(Context context, Account account, SNDSConstants.SocialNetworkType type,
            boolean linked) {
        accountManager.setUserData(account, key(type), String.valueOf(linked));
    }
}
