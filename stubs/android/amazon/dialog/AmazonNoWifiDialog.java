// Stand-in for the Fire OS "no Wi-Fi" dialog (android.amazon.dialog): tells the user there is no
// network connection and offers the Wi-Fi settings.
package android.amazon.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class AmazonNoWifiDialog extends AlertDialog {

    public AmazonNoWifiDialog(final Context context) {
        super(context);
        setMessage("No network connection. Connect to Wi-Fi and try again.");
        setButton(BUTTON_POSITIVE, "Wi-Fi settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
    }
}
