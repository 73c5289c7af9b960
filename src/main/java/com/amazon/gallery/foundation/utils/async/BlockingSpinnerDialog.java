/*
 * Reuses BlockingProgressDialog with max 0 and turns its bar into an indeterminate spinner, so no
 * count is shown. The task and the message are given through the constructor.
 */
package com.amazon.gallery.foundation.utils.async;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Runs a task behind a modal spinner that shows the dialog's message.
 */
public class BlockingSpinnerDialog extends BlockingProgressDialog {

    /** The message can be given later with setDialogMessage. */
    public BlockingSpinnerDialog(final Context context, final Runnable task) {
        this(context, task, null);
    }

    public BlockingSpinnerDialog(final Context context, final Runnable task, final String message) {
        super(context, 0);
        setBackgroundTask(task);
        setDialogMessage(message);
    }

    @Override
    protected ProgressDialog createDialog() {
        final ProgressDialog progressDialog = super.createDialog();
        // Applied after the base settings, so the non-cancelable flag and max carry over and only
        // the style changes.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        return progressDialog;
    }
}
