/*
 * Wraps an AsyncTask around a ProgressDialog. Set the title, message and the two Runnables, then
 * execute. onPreExecute builds the dialog through createDialog, which subclasses override to
 * restyle it. doInBackground runs the background Runnable, and publishProgress calls reach
 * onProgressUpdate to move the bar. onPostExecute or onCancelled dismisses the dialog. The setters
 * must be called before execute because onPreExecute and doInBackground read the fields.
 */
package com.amazon.gallery.foundation.utils.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a background task behind a modal progress dialog that counts up to max. The dialog shows
 * before the task starts and closes when it ends; the post-execute task then runs on the UI
 * thread.
 */
public class BlockingProgressDialog extends AsyncTask<Void, Integer, Void> {

    protected final Context context;
    private final int max;
    private String title;
    private String message;
    private Runnable backgroundTask;
    private Runnable postExecuteTask;
    /**
     * Null until onPreExecute; the progress and finishing callbacks use it without a null check.
     */
    protected ProgressDialog dialog;

    public BlockingProgressDialog(final Context context, final int max) {
        this.context = context;
        this.max = max;
    }

    public void setDialogTitle(final String title) {
        this.title = title;
    }

    public void setDialogMessage(final String message) {
        this.message = message;
    }

    public void setBackgroundTask(final Runnable backgroundTask) {
        this.backgroundTask = backgroundTask;
    }

    public void setPostExecuteTask(final Runnable postExecuteTask) {
        this.postExecuteTask = postExecuteTask;
    }

    /**
     * Moves the bar to the given count; may be called from the background task.
     */
    public void publishProgress(final int progress) {
        // Exposes AsyncTask's protected publishProgress with a single int, so code running in the
        // background Runnable can report a count.
        super.publishProgress(progress);
    }

    /**
     * The dialog the task runs behind: a bar from 0 to max that the user cannot dismiss.
     */
    protected ProgressDialog createDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(max);
        // Back can't close the dialog, so it stays until the task ends or is cancelled.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    protected void onPreExecute() {
        dialog = createDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    protected Void doInBackground(final Void... params) {
        if (backgroundTask != null) {
            backgroundTask.run();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        // Only the first value is used; each publishProgress call sends exactly one.
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(final Void result) {
        dialog.dismiss();
        if (postExecuteTask != null) {
            postExecuteTask.run();
        }
    }

    @Override
    protected void onCancelled(final Void result) {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so the post-execute task
        // is skipped.
        dialog.dismiss();
    }
}
