// Stand-in for the Fire OS household settings (com.amazon.android.util): whether a profile's new
// photos are saved to the cloud, read from that profile's "household_auto_cloud_upload_photos"
// setting (1 = on, off when unset).
package com.amazon.android.util;

import android.content.ContentResolver;

import com.amazon.android.os.MultipleProfileHelper;

public final class HouseholdUtils {

    private HouseholdUtils() {
    }

    public static boolean isAutoCloudUploadPhotosEnabled(final ContentResolver resolver, final int profileId) {
        return "1".equals(MultipleProfileHelper.getStringForProfile(resolver, "household_auto_cloud_upload_photos", profileId));
    }
}
