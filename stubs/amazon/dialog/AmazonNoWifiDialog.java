// Stand-in for the Fire OS "no Wi-Fi" dialog under its newer package (amazon.dialog): the same
// dialog as android.amazon.dialog.AmazonNoWifiDialog.
package amazon.dialog;

import android.content.Context;

public class AmazonNoWifiDialog extends android.amazon.dialog.AmazonNoWifiDialog {

    public AmazonNoWifiDialog(final Context context) {
        super(context);
    }
}
