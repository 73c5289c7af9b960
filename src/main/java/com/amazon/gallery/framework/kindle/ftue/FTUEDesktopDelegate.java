/*
 * Backs the desktop page of the add-photos flow. setupUIHooks keeps the flow's delegate and finds
 * the e-mail view in the page's layout, and setContactInfo later writes the fetched address into
 * that view. The other constructor arguments are kept in fields for the page.
 */
package com.amazon.gallery.framework.kindle.ftue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.kindle.R;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.model.ContactInfo;

/**
 * The add-photos page about the desktop app: it shows the e-mail address the instructions go to.
 */
public class FTUEDesktopDelegate extends FTUEMetricDelegateBase {
    final BeanAwareActivity activity;
    final Dialog spinnerDialog;
    final RestClient restClient;
    final NetworkConnectivity networkConnectivity;
    final DialogManager dialogManager;
    private TextView emailTextView;
    private AddPhotosManager.AddPhotosDelegate addPhotosDelegate;

    public FTUEDesktopDelegate(BeanAwareActivity activity, Dialog spinnerDialog, RestClient restClient,
                               NetworkConnectivity networkConnectivity, DialogManager dialogManager) {
        this.activity = activity;
        this.spinnerDialog = spinnerDialog;
        this.restClient = restClient;
        this.networkConnectivity = networkConnectivity;
        this.dialogManager = dialogManager;
    }

    public final void setupUIHooks(View layout, AddPhotosManager.AddPhotosDelegate addPhotosDelegate) {
        this.addPhotosDelegate = addPhotosDelegate;
        // Must run before setContactInfo, which writes to this view without a null check.
        emailTextView = (TextView) layout.findViewById(R.id.ftue_desktop_email);
    }

    /**
     * A null contact info, as after a failed fetch, leaves the page as it is.
     */
    public final void setContactInfo(ContactInfo contactInfo) {
        // A missing e-mail is treated like missing contact info, so the view keeps its previous
        // text.
        if (contactInfo != null && contactInfo.email != null) {
            emailTextView.setText(contactInfo.email);
        }
    }
}
