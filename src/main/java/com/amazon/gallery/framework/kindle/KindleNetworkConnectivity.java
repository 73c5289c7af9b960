/*
 * Supplies the no-wifi alert dialog for Kindle by delegating to an injected dialog factory, and
 * leaves all other connectivity behaviour to NetworkConnectivity.
 */
package com.amazon.gallery.framework.kindle;

import android.app.AlertDialog;
import android.content.Context;

import com.amazon.gallery.framework.kindle.amazon.NoWifiDialogFactory;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;

import javax.inject.Inject;

public final class KindleNetworkConnectivity extends NetworkConnectivity {

    /** Factory used to create a dialog when no wifi connection is available. */
    @Inject private NoWifiDialogFactory factory;

    public KindleNetworkConnectivity(Context context) {
        super(context);
    }

    @Override
    protected final AlertDialog createNoWifiAlertDialog(Context context) {
        // The factory field stays null until injection runs, so a call before then throws
        // NullPointerException.
        return factory.createDialog(context);
    }
}
