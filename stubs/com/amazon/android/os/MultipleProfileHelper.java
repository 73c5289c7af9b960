// Stand-in for the Fire OS household profiles helper (com.amazon.android.os): the profiles are the
// device's users, as UserManager lists them. The running profile's settings are the secure
// settings under their own names; another profile's are read under "<name>@<profile id>".
// Broadcasts to a profile go to that user.
package com.amazon.android.os;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import java.util.List;

public final class MultipleProfileHelper {

    private MultipleProfileHelper() {
    }

    public static int myProfileId() {
        return UserHandle.myUserId();
    }

    public static int[] getProfileIds(final Context context) {
        final List<UserInfo> users = userManager(context).getUsers();
        final int[] ids = new int[users.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = users.get(i).id;
        }
        return ids;
    }

    /** Returns the profile's name, or null for an unknown profile. */
    public static String getUserName(final Context context, final int profileId) {
        final UserInfo user = userManager(context).getUserInfo(profileId);
        return user != null ? user.name : null;
    }

    public static String getStringForProfile(final ContentResolver resolver, final String name, final int profileId) {
        return Settings.Secure.getString(resolver, profileId == myProfileId() ? name : name + "@" + profileId);
    }

    public static void sendBroadcastToProfile(final Context context, final Intent intent, final int profileId,
            final String receiverPermission) {
        context.sendBroadcastAsUser(intent, UserHandle.of(profileId), receiverPermission);
    }

    public static void sendOrderedBroadcastToProfile(final Context context, final Intent intent, final int profileId,
            final String receiverPermission, final BroadcastReceiver resultReceiver, final Handler scheduler,
            final int initialCode, final String initialData, final Bundle initialExtras) {
        context.sendOrderedBroadcastAsUser(intent, UserHandle.of(profileId), receiverPermission, resultReceiver,
                scheduler, initialCode, initialData, initialExtras);
    }

    private static UserManager userManager(final Context context) {
        return (UserManager) context.getSystemService(Context.USER_SERVICE);
    }
}
