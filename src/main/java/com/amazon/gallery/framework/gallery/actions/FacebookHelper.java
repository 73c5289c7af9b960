/*
 * Checks and changes the Facebook link of the device's account through the social network client,
 * and opens the page that links it. isLinked records the linked account in linkedAccount, which
 * hasPhotosPermissions later reads and unlinkFacebookFlagFromDevice clears. A permission check
 * made before any link check therefore fails.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.amazon.dcp.snds.SNDSClient;
import com.amazon.dcp.snds.SNDSConstants;
import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.http.rest.RestClient;

/**
 * Whether the Amazon account is linked to a Facebook account, kept by the device's social network
 * service, and the device's pages that link it.
 */
public class FacebookHelper {
    /**
     * The request code the settings and permissions pages return with.
     */
    public static final int FACEBOOK_LINK_REQUEST = 0;

    /**
     * The account found linked by the last check, or null.
     */
    private volatile Account linkedAccount;

    /**
     * Told whether the account is linked.
     */
    public interface LinkDetectCallback {
        void onResult(boolean linked);
    }

    /**
     * The check runs on the calling thread and the callback is called before this returns; it also
     * refreshes linkedAccount.
     */
    public final void isLinkedToFacebook(Activity activity, LinkDetectCallback callback) {
        callback.onResult(isLinked(activity));
    }

    /**
     * Runs onSuccess when the cloud may read the linked account's photos, which the link grants,
     * else onFailure.
     */
    public final void hasPhotosPermissions(RestClient restClient, Runnable onSuccess, Runnable onFailure)
            throws InvalidParameterException {
        // A null client throws before either callback runs; otherwise the client is not used.
        if (restClient == null) {
            throw new InvalidParameterException("No client to ask");
        }
        // The field is read once, so the test and the choice of callback see the same value even
        // if another thread unlinks in between.
        final Account account = linkedAccount;
        if (account != null) {
            onSuccess.run();
        } else {
            onFailure.run();
        }
    }

    private boolean isLinked(Activity activity) {
        // Without an account the result is false and the social network client is not asked.
        final Account account = new AmazonAccountManager(activity).getAmazonAccount();
        final boolean linked = account != null
                && new SNDSClient(activity).isSocialNetworkAccountLinked(account, SNDSConstants.SocialNetworkType.FACEBOOK);
        // A false result clears any account that an earlier check stored.
        linkedAccount = linked ? account : null;
        return linked;
    }

    /**
     * Opens the device's page that links a Facebook account.
     */
    public final void launchFacebookSettingsPage(Activity activity) {
        final Intent intent = new Intent("com.amazon.kindle.otter.settings.LinkSocialNetwork");
        intent.putExtra("SOCIAL_NW_PROVIDER", "FACEBOOK_ACCOUNT");
        // The result comes back to the activity under FACEBOOK_LINK_REQUEST, so the activity can
        // tell it apart and check the link again.
        activity.startActivityForResult(intent, FACEBOOK_LINK_REQUEST);
    }

    /**
     * Opens the same page, where the link's permissions are granted again.
     */
    public final void launchFacebookPermissionsPage(Activity activity) {
        launchFacebookSettingsPage(activity);
    }

    /**
     * Marks the account as no longer linked on this device.
     */
    public final void unlinkFacebookFlagFromDevice(Activity activity) {
        final Account account = new AmazonAccountManager(activity).getAmazonAccount();
        if (account != null) {
            new SNDSClient(activity).setSocialNetworkAccountLinkStatus(activity, account,
                    SNDSConstants.SocialNetworkType.FACEBOOK, false);
        }
        // Cleared even when there is no account, so permission checks fail until isLinked runs
        // again.
        linkedAccount = null;
    }
}
