// Stands in for the WhisperLink SDK's platform binding
// (com.amazon.whisperlink.services.android.WhisperLinkPlatform): binding starts the app's
// WhisperPlay services declared in its manifest, and the platform is then connected.
package com.amazon.whisperlink.services.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

public final class WhisperLinkPlatform {
    private static final String TAG = WhisperLinkPlatform.class.getName();

    private WhisperLinkPlatform() {
    }

    public static void bind(Context context, WhisperLinkPlatformListener listener) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
                if (DefaultAndroidWhisperPlayService.class.isAssignableFrom(Class.forName(service.name))) {
                    context.startService(new Intent().setComponent(new ComponentName(context, service.name)));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            Log.e(TAG, "Couldn't start the WhisperPlay services", e);
            listener.onConnectFailed(-1);
            return;
        }
        listener.onConnected();
    }
}
