/*
 * Static check that a content uri's provider belongs to this app or to a package with the same
 * signature. It returns normally only when the check passes and otherwise throws
 * SecurityException.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

public final class SecurityHelpers {
    private SecurityHelpers() {}

    /**
     * Throws SecurityException unless the provider behind the uri's authority is installed and its
     * package is signed like the calling app.
     */
    public static void checkIsAmazonOwnedContentProvider(final Context context, final Uri uri) {
        final PackageManager packageManager = context.getPackageManager();
        // Resolves by authority with no flags. An authority that no installed provider declares
        // yields null and throws.
        final ProviderInfo provider = packageManager.resolveContentProvider(uri.getAuthority(), 0);
        if (provider == null) {
            throw new SecurityException("No content provider found for " + uri);
        }
        // The app's own package passes with no signature check. For a provider in another package
        // signed with a different key, or an unknown package, checkSignatures is not
        // SIGNATURE_MATCH and the call throws.
        if (!provider.packageName.equals(context.getPackageName())
                && packageManager.checkSignatures(provider.packageName, context.getPackageName())
                        != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("Content provider for " + uri + " is not owned by Amazon");
        }
    }
}
