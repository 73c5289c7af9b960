/*
 * Handles the NetworkExecutor callbacks for the Facebook photo import started by
 * FTUEFacebookDelegate.importFromFacebook. On success it records an insights event and posts the
 * delegate's success or failure runnable to the UI thread, depending on the Boolean result. On a
 * terminal failure it clears the device's Facebook-link flag when the error shows no linked
 * account, hides the spinner and posts the failure runnable.
 */
package com.amazon.gallery.framework.kindle.ftue;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.SndsNoLinkedFacebookAccountException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;

final class FacebookImportResultHandler implements NetworkExecutor.ResultHandler {
    final FTUEFacebookDelegate delegate;

    FacebookImportResultHandler(FTUEFacebookDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object result) {
        // The result is cast to Boolean, so any other type throws ClassCastException. A null or
        // false result both lead to the failure runnable below.
        final Boolean success = (Boolean) result;
        ((BeanAwareActivity) delegate.activity).getApplicationBean(Keys.AMAZON_INSIGHTS_HELPER).recordEvent(FTUEFacebookDelegate.MetricsEvent.FacebookPhotosImported);
        delegate.activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (Boolean.TRUE.equals(success)) {
                    delegate.onSendNotificationSuccess.run();
                } else {
                    delegate.onSendNotificationFailure.run();
                }
            }
        } );
    }

    @Override
    public void onFailure(TerminalException ex) {
        // A failure is logged as a warning before the cause chain is inspected.
        GLogger.w(FTUEFacebookDelegate.class.getSimpleName(), "Failed to import facebook photos?", ex);
        Throwable cause = ex.getCause();
        // A missing Facebook link may be reported directly or wrapped two levels deep
        if ( ex instanceof SndsNoLinkedFacebookAccountException ) {
            delegate.facebookHelper.unlinkFacebookFlagFromDevice( delegate.activity );
        } else if ( cause != null ) {
            if (cause.getCause() instanceof SndsNoLinkedFacebookAccountException) {
                delegate.facebookHelper.unlinkFacebookFlagFromDevice( delegate.activity );
            }
        }
        delegate.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.spinnerDialog.hide();
            }
        });
        // The failure runnable re-enables the button and reports the import-failed message through
        // the AddPhotosDelegate.
        delegate.activity.runOnUiThread(delegate.onSendNotificationFailure);
    }
}
