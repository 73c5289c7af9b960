package com.amazon.identity.auth.device.utils;

import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.text.TextUtils;

/**
 * Util method to check whether running within CentralApk 
 */
public final class CentralApkUtils {

    private CentralApkUtils() {}

    /**
     * False when no SSO authenticator is registered. Otherwise true only when this app's package
     * name matches the authenticator's package.
     */
    public static boolean isRunningInCentralAPK(Context context) {
        final AuthenticatorDescription info = VersionUtils.getSSOAuthenticatorInfo(context);

        if (null == info) {
            return false;
        } else {
            return isCurrentPackageTheCentral(context, info);
        }
    }

    public static boolean hasCentralAPK(Context context) {
        return BuildInfo.doesSSOExist(context);
    }

    /**
     * Checks to see if we are running inside the Central APK or there is no Central APK.
     * This method is different from {@link #isRunningInCentralAPK} because that method returns
     * false when there is no Central APK
     *
     * @param context
     * @return true if running in the Central APK or there is no Central APK, false otherwise
     */
    public static boolean isRunningInCentralApkOrNoCentral(Context context) {
        final AuthenticatorDescription info = VersionUtils.getSSOAuthenticatorInfo(context);

        // No authenticator at all counts as "no Central APK", which is the opposite of
        // isRunningInCentralAPK.
        if (null == info) {
            return true;
        } else {
            return isCurrentPackageTheCentral(context, info);
        }
    }

    /**
     * Package names are compared with TextUtils.equals, so a null on either side does not throw.
     */
    private static boolean isCurrentPackageTheCentral(Context context,
            final AuthenticatorDescription info) {
        return TextUtils.equals(context.getPackageName(), info.packageName);
    }
}
