// Stand-in for the Fire OS parental controls provider (android.provider): reads the parental
// control settings from the system's secure settings. With none set, no PIN is on; a permission
// holds only when set to 1, so with the PIN on every library the parent has not allowed stays blocked.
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
        return Settings.Secure.getInt(resolver, "parental_controls_permission." + permission, 0) == 1;
    }
}
