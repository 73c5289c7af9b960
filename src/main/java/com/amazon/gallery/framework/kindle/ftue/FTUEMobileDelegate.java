/*
 * Backs the mobile page of the add-photos flow. setupUIHooks keeps the flow's delegate and finds
 * two views in the page's layout: the phone-number field and the e-mail text. setToEmailMode then
 * switches which of the two is visible. setupUIHooks must run first, because setToEmailMode uses
 * both views directly. The other constructor arguments are kept in fields for the page.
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

/**
 * The add-photos page about the mobile app: it shows the customer's phone number, or asks for the
 * e-mail address where text messages are not allowed.
 */
public class FTUEMobileDelegate extends FTUEMetricDelegateBase {
    /**
     * The page's metric event names.
     */
    public enum MetricsEvent {
        MobileNumberAutoFilled
    }

    final BeanAwareActivity activity;
    final RestClient restClient;
    final NetworkConnectivity networkConnectivity;
    final Dialog spinnerDialog;
    final DialogManager dialogManager;
    /**
     * Package-private, unlike emailModeText, so other classes in this package can reach the field.
     */
    TextView mobileTextView;
    String emailSuccessNotification;
    private View emailModeText;
    private AddPhotosManager.AddPhotosDelegate addPhotosDelegate;

    public FTUEMobileDelegate(BeanAwareActivity activity, RestClient restClient, NetworkConnectivity networkConnectivity,
                              Dialog spinnerDialog, DialogManager dialogManager) {
        this.activity = activity;
        this.restClient = restClient;
        this.networkConnectivity = networkConnectivity;
        this.spinnerDialog = spinnerDialog;
        this.dialogManager = dialogManager;
    }

    public final void setupUIHooks(View layout, AddPhotosManager.AddPhotosDelegate addPhotosDelegate) {
        this.addPhotosDelegate = addPhotosDelegate;
        mobileTextView = (TextView) layout.findViewById(R.id.ftue_mobile_number);
        emailModeText = layout.findViewById(R.id.ftue_mobile_email_text);
    }

    /**
     * In e-mail mode the phone number field gives way to the e-mail text.
     */
    public final void setToEmailMode(boolean emailMode) {
        // The two views always take opposite states, so exactly one is shown; GONE also frees the
        // hidden view's space in the layout.
        mobileTextView.setVisibility(emailMode ? View.GONE : View.VISIBLE);
        emailModeText.setVisibility(emailMode ? View.VISIBLE : View.GONE);
    }
}
