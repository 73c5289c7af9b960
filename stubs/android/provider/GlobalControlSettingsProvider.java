// Stand-in for the Fire OS parental controls provider (android.provider): reads the parental
// control settings from the system's secure settings. With none set, no PIN is on and every
// permission is granted.
package android.provider;

import android.content.ContentResolver;
import android.content.Context;

public class GlobalControlSettingsProvider {

    private final ContentResolver resolver;

    public GlobalControlSettingsProvider(Context context) {
        resolver = context.getContentResolver();
    }

    public boolean isPINOn() {
        return Settings.Secure.getInt(resolver, "parental_controls_pin_on", 0) == 1;
    }

    public boolean getPermissionValue(String permission) {
        return Settings.Secure.getInt(resolver, "parental_controls_permission." + permission, 1) == 1;
    }
}
