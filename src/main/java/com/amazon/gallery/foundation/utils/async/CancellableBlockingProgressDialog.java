/*
 * Adds a negative button to the base dialog that cancels the AsyncTask.
 */
package com.amazon.gallery.foundation.utils.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Progress dialog with a cancel button. Cancelling interrupts the background task and skips the
 * post-execute task.
 */
public class CancellableBlockingProgressDialog extends BlockingProgressDialog {

    public CancellableBlockingProgressDialog(final Context context, final int max) {
        super(context, max);
    }

    @Override
    protected ProgressDialog createDialog() {
        final ProgressDialog progressDialog = super.createDialog();
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // cancel(true) interrupts the worker thread, and the background Runnable
                        // stops only if it reacts to the interrupt. AsyncTask then calls
                        // onCancelled, which dismisses the dialog.
                        cancel(true);
                    }
                });
        return progressDialog;
    }
}
