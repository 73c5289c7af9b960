// Stand-in for the Fire OS parental controls (com.amazon.android.settings): reads the device's
// parental settings from the secure settings. The PIN ("parental_controls_pin_on") and the
// device policy ("parental_controls_device_policy") are off unless set to 1; a permission
// ("parental_controls_permission.<name>") holds only when set to 1, so with the PIN on every
// library the parent has not allowed stays blocked.
package com.amazon.android.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class GlobalControlSettingsProvider {

    private final ContentResolver resolver;

    public GlobalControlSettingsProvider(final Context context) {
        resolver = context.getContentResolver();
    }

    public boolean isPINOn() {
        return Settings.Secure.getInt(resolver, "parental_controls_pin_on", 0) == 1;
    }

    public boolean isDevicePolicyEnabled() {
        return Settings.Secure.getInt(resolver, "parental_controls_device_policy", 0) == 1;
    }

    public boolean getPermissionValue(final String permission) {
        return Settings.Secure.getInt(resolver, "parental_controls_permission." + permission, 0) == 1;
    }
}
