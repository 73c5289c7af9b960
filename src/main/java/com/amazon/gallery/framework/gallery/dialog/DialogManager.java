/*
 * Builds AlertDialogs and routes each one through remember, so activeDialog always holds the most
 * recently created dialog, whether or not it was shown. dismissActiveDialog closes only that
 * dialog and then forgets it; earlier dialogs are no longer tracked. Both remember and
 * dismissActiveDialog synchronize on the manager.
 */
package com.amazon.gallery.framework.gallery.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

/**
 * Builds the app's dialogs and remembers the last one it built, so that it can be dismissed from
 * elsewhere.
 */
public class DialogManager {
    /**
     * The last dialog created by any create method. It is null at first and again after
     * dismissActiveDialog.
     */
    private AlertDialog activeDialog;

    /**
     * A dialog with a confirming and a cancelling button; the caller adds its title and content.
     */
    public final AlertDialog createDialog(Context context, String positiveText, String negativeText,
            DialogInterface.OnClickListener positiveListener) {
        return remember(new AlertDialog.Builder(context)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, null)
                .create());
    }

    /**
     * A dialog listing the adapter's items to pick from, or showing the empty message when there
     * are none.
     */
    public final AlertDialog createDialog(Context context, String title, int itemCount, String emptyMessage,
            ListAdapter adapter, DialogInterface.OnClickListener itemListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        // itemCount is taken as given, not read from the adapter. When it is 0 or less, the
        // adapter and listener are ignored and only emptyMessage shows.
        if (itemCount > 0) {
            builder.setAdapter(adapter, itemListener);
        } else {
            builder.setMessage(emptyMessage);
        }
        return remember(builder.create());
    }

    /**
     * A message with an OK button.
     */
    public final AlertDialog createConfirmDialogWithOKButton(Context context, int messageId) {
        return remember(new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .create());
    }

    /**
     * Dismisses the last dialog built, if it shows.
     */
    public final synchronized void dismissActiveDialog() {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        activeDialog = null;
    }

    private synchronized AlertDialog remember(AlertDialog dialog) {
        activeDialog = dialog;
        return dialog;
    }
}
