/*
 * Builds the platform's no-Wi-Fi alert dialog for the given context and returns it without showing
 * it.
 */
package com.amazon.gallery.thor.dagger;

import amazon.dialog.AmazonNoWifiDialog;

import android.app.AlertDialog;
import android.content.Context;

import com.amazon.gallery.framework.kindle.amazon.NoWifiDialogFactory;

public final class ThorNoWifiDialogFactory implements NoWifiDialogFactory {

    @Override
    public final AlertDialog createDialog(final Context activity) {
        return new AmazonNoWifiDialog(activity);
    }

}
