/*
 * Finds the version code of an installed package and the first account authenticator registered
 * for a fixed account type, accepting either only when PackageManagerWrapper reports that its
 * signatures match the calling app's own package. The authenticator scan runs on first use, and
 * its result, null included, is kept in a static atomic reference for later calls.
 */
package com.amazon.identity.auth.device.utils;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.identity.auth.device.framework.PackageManagerWrapper;
import com.amazon.identity.auth.device.framework.Value;

import java.util.concurrent.atomic.AtomicReference;

public final class VersionUtils
{
    private static final String TAG = VersionUtils.class.getName();

    // Cached lookup result; a Value wrapper so that a null result is cached too
    private static AtomicReference<Value<AuthenticatorDescription>> sAuthenicatorInfo = new AtomicReference<Value<AuthenticatorDescription>>(null);

    private VersionUtils() {}

    public static Integer getAmazonPackageVersion(Context context, String packageName)
    {
        Integer currentVersion = null;
        // A signature mismatch yields null, the same result as an uninstalled package, so callers
        // cannot tell the two apart.
        if (new PackageManagerWrapper(context).doSignaturesMatch(packageName,
                context.getPackageName()))
        {
            try
            {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                currentVersion = packageInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                MAPLog.v(TAG, String.format("%s cannot be found because it is not installed", packageName));
            }
        }

        return currentVersion;
    }

    public static AuthenticatorDescription getSSOAuthenticatorInfo(final Context context) {
        // Two threads may both scan; compareAndSet keeps only the first stored result, and
        // wrapping it in Value lets a "none found" null be cached so the scan is not repeated.
        if (sAuthenicatorInfo.get() == null) {
            final AuthenticatorDescription authenticatorDescription = retriveSSOAuthenticatorInfo(context);
            sAuthenicatorInfo.compareAndSet(null, new Value<AuthenticatorDescription>(authenticatorDescription));
        }
        // Non-null here because the reference only ever moves from null to a Value.
        return sAuthenicatorInfo.get().getValue();
    }

    private static AuthenticatorDescription retriveSSOAuthenticatorInfo(final Context context)
    {
        AuthenticatorDescription ssoAuthenticatorInfo = null;
        AuthenticatorDescription[] accountTypes = AccountManager.get(context).getAuthenticatorTypes();
        // Authenticators are checked in the order AccountManager returns them; the first match
        // wins and null is returned if none matches.
        for (int ii = 0; ii < accountTypes.length; ii++)
        {
            AuthenticatorDescription authenticatorInfo = accountTypes[ii];
            if (isAmazonAuthenticator(context, authenticatorInfo))
            {
                MAPLog.i(TAG, String.format("SSO was found in package %s", authenticatorInfo.packageName));
                ssoAuthenticatorInfo = authenticatorInfo;
                break;
            }
        }
        return ssoAuthenticatorInfo;
    }

    private static boolean isAmazonAuthenticator(final Context context, final AuthenticatorDescription authenticatorDescription)
    {
        boolean isAmazonAuthenticator = false;

        // The type match alone is not enough; a matching type whose package signatures differ is
        // logged and rejected.
        if ("com.amazon.account".equals(authenticatorDescription.type))
        {
            if (new PackageManagerWrapper(context).doSignaturesMatch(authenticatorDescription.packageName, context.getPackageName()))
            {
                isAmazonAuthenticator = true;
            }
            else
            {
                MAPLog.d(TAG, "Account Manager account type match but central package signature check failed! This probably means someone is squatting");
            }
        }
        return isAmazonAuthenticator;
    }
}
