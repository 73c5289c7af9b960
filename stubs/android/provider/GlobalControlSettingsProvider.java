// Stand-in for the Fire OS parental controls provider under its older package (android.provider):
// the same provider as com.amazon.android.settings.GlobalControlSettingsProvider.
package android.provider;

import android.content.Context;

public class GlobalControlSettingsProvider extends com.amazon.android.settings.GlobalControlSettingsProvider {

    public GlobalControlSettingsProvider(final Context context) {
        super(context);
    }
}
