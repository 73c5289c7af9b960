/*
 * Builds an AlertDialog for a given Context; implementations decide its content.
 */
package com.amazon.gallery.framework.kindle.amazon;

import android.app.AlertDialog;
import android.content.Context;

public interface NoWifiDialogFactory {
    AlertDialog createDialog(Context context);
}
