/*
 * Runs the Facebook import step of the first-run flow. setupUIHooks binds the button; a click
 * checks parental controls, then asks the user to confirm. On confirmation,
 * facebookDialogClickListener checks connectivity, the Facebook link and photo permissions, then
 * imports or opens a settings or permissions page. importFromFacebook shows the shared spinner and
 * hands the REST import to NetworkExecutor with a FacebookImportResultHandler. That handler runs
 * onSendNotificationSuccess or onSendNotificationFailure, which hide the spinner, re-enable the
 * button and report to the AddPhotosDelegate. setupUIHooks and the inherited profiler must be set
 * before the first click, because the listeners and result runnables read them.
 */
package com.amazon.gallery.framework.kindle.ftue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.gallery.actions.FacebookHelper;
import com.amazon.gallery.framework.kindle.ParentalControl;
import com.amazon.gallery.framework.kindle.R;
import com.amazon.gallery.framework.kindle.metrics.customer.FTUEMetricsHelper;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.http.rest.RestClient;

public class FTUEFacebookDelegate extends FTUEMetricDelegateBase {

    private static final String TAG = FTUEFacebookDelegate.class.getName();
    private final ParentalControl parentalControl;

    final Activity activity;
    private RestClient restClient;
    /**
     * Shared progress dialog: it is shown by the click path and importFromFacebook, and hidden by
     * the permissions path, the error fallback and both result runnables.
     */
    Dialog spinnerDialog;
    FacebookHelper facebookHelper;

    private NetworkConnectivity networkConnectivity;

    /**
     * Null until setupUIHooks runs; the listeners and result runnables dereference it without a
     * check.
     */
    Button facebookButton;

    /**
     * Receives the outcome message; it is assigned in setupUIHooks and read by the result
     * runnables and the decline button.
     */
    AddPhotosManager.AddPhotosDelegate addPhotosDelegate;

    public enum MetricsEvent {
        FacebookPhotosImported
    }

    public FTUEFacebookDelegate(Activity activity, RestClient restClient, NetworkConnectivity networkConnectivity, FacebookHelper facebookHelper, Dialog spinnerDialog, ParentalControl parentalControl) {
        this.activity = activity;
        this.parentalControl = parentalControl;
        this.spinnerDialog = spinnerDialog;
        this.restClient = restClient;
        this.networkConnectivity = networkConnectivity;
        this.facebookHelper = facebookHelper;
    }

    /**
     * Called on the UI thread from the listener's callbacks. It does not touch the button, so the
     * clickable state set by the caller carries through until a result runnable re-enables it.
     */
    public final void importFromFacebook() {
        try {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The linked path has already shown the spinner before reaching here, so this
                    // check avoids a second show() call.
                    if ( !spinnerDialog.isShowing() ) {
                        spinnerDialog.show();
                    }
                }

            });
            // The result handler's callbacks post their UI work back through
            // activity.runOnUiThread. If building the request throws InvalidParameterException,
            // the exception is only logged.
            NetworkExecutor.getInstance().executeForeground( restClient.importFacebookPhotos(), new FacebookImportResultHandler( this ) );

        } catch (InvalidParameterException ex) {
            GLogger.e(FTUEFacebookDelegate.class.getSimpleName(), "Invalid parameter exception getting importFacebookPhotos from restclient");
        }
    }

    /**
     * Positive-button handler of the confirmation dialog. It dismisses the dialog first, so an
     * offline prompt or a page launch does not appear on top of it.
     */
    private DialogInterface.OnClickListener facebookDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // The import path runs only when promptIfOffline returns false.
            if (!networkConnectivity.promptIfOffline( activity, true )) {
                facebookHelper.isLinkedToFacebook(activity, new FacebookHelper.LinkDetectCallback() {

                    @Override
                    public void onResult(boolean linkedToFacebook) {
                        // An unlinked account goes to the settings page. The spinner is not shown,
                        // and the button's clickable state is not changed.
                        if (linkedToFacebook) {
                            // The button stays unclickable until a result runnable or the
                            // permissions path calls enableButtons.
                            facebookButton.setClickable( false );
                            spinnerDialog.show();
                            try {
                                // Import when photo permissions are granted, otherwise send the user to the permissions page
                                facebookHelper.hasPhotosPermissions(restClient, new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.runOnUiThread( new Runnable() {
                                            @Override
                                            public void run() {
                                                importFromFacebook();
                                            }
                                        } );
                                    }
                                    }, new Runnable() {
                                    @Override
                                    public void run() {
                                        // This runs when permissions are missing. The button is
                                        // re-enabled before the permissions page opens, so the
                                        // user can try again after returning.
                                        activity.runOnUiThread( new Runnable() {
                                            @Override
                                            public void run() {
                                                spinnerDialog.hide();
                                                enableButtons();
                                                facebookHelper.launchFacebookPermissionsPage( activity );
                                            }
                                        } );
                                    }
                                });

                            } catch (InvalidParameterException e) {
                                // If the permission check cannot be built, the code skips it and
                                // tries the import directly; the spinner is hidden here and shown
                                // again by importFromFacebook.
                                GLogger.e( TAG, "Failed to initialize get facebook permissions operation", e );
                                activity.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        spinnerDialog.hide();
                                        importFromFacebook();
                                    }
                                });
                            }
                        } else {
                            facebookHelper.launchFacebookSettingsPage(activity);
                        }
                    }
                });
            }
        }

    };

    /**
     * Run on the UI thread by FacebookImportResultHandler when the import reports true. It resets
     * the button label and reports the confirmation string.
     */
    final Runnable onSendNotificationSuccess = new Runnable() {
        @Override
        public void run() {
            spinnerDialog.hide();
            facebookButton.setText( activity.getString(R.string.adrive_gallery_common_ftue_facebook_import_button) );
            enableButtons();
            addPhotosDelegate.onSuccess(activity.getString(R.string.adrive_gallery_common_ftue_facebook_import_confirmation));
        }
    };

    /**
     * Same reset as the success runnable, but it reports the import-failed string. It runs both
     * for a non-true result and for a terminal network failure.
     */
    final Runnable onSendNotificationFailure = new Runnable() {
        @Override
        public void run() {
            spinnerDialog.hide();
            facebookButton.setText( activity.getString(R.string.adrive_gallery_common_ftue_facebook_import_button) );
            enableButtons();
            addPhotosDelegate.onFailure(activity.getString(R.string.adrive_gallery_common_import_facebook_failed));
        }
    };

    /**
     * Stores the delegate and attaches the click handler to the ftue_button view, then returns the
     * same layout. It must run before any import callback, since they use facebookButton and
     * addPhotosDelegate.
     */
    public final View setupUIHooks(View layout, final AddPhotosManager.AddPhotosDelegate addPhotosDelegate) {
        this.addPhotosDelegate = addPhotosDelegate;
        facebookButton = (Button) layout.findViewById( R.id.ftue_button );
        facebookButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FTUEMetricsHelper) profiler).logClickEvent( FTUEMetricsHelper.ClickSource.FACEBOOK_CLICK, startTime );

                // When social networking is blocked, the user sees the parental-control prompt,
                // and neither the dialog nor addPhotosDelegate is invoked.
                if (parentalControl.isSocialNetworkingBlocked(activity)) {
                    parentalControl.promptSocialNetworkingBlocked(activity);
                    return;
                }

                new AlertDialog.Builder( activity )
                    .setMessage( R.string.adrive_gallery_common_import_facebook_message )
                    .setPositiveButton( R.string.adrive_gallery_common_dialog_positive, facebookDialogClickListener )
                    .setNegativeButton( R.string.adrive_gallery_common_dialog_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining the import still counts as success, with a null message.
                            addPhotosDelegate.onSuccess(null);
                        }
                    }).show();
            }
        } );
        return layout;
    }

    /**
     * Undoes the setClickable(false) applied when the linked import path begins.
     */
    public final void enableButtons() {
        facebookButton.setClickable(true);
    }
}
