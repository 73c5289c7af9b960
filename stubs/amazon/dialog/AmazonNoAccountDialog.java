// Stand-in for the Fire OS "no account" dialog (amazon.dialog): tells the user that the action
// needs a registered Amazon account and offers the device's sign-in screen.
package amazon.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class AmazonNoAccountDialog extends AlertDialog {

    public AmazonNoAccountDialog(final Activity activity) {
        super(activity);
        setMessage("This needs a registered Amazon account.");
        setButton(BUTTON_POSITIVE, "Register", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent("com.amazon.dcp.sso.AddAccount"));
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
    }
}
