/*
 * Sets a view's background from an image loaded through the SICS cache, using a raw resource as
 * the image source. setBackground records the target view and resource id and then calls the
 * inherited startRequest. The task from getFileCopyTask copies that resource into the given cache
 * file and, on success, requests the image by the file's path. When the observer callback reports
 * a changed image, the inherited drawable becomes the view's background.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class SicsBackgroundHelper extends SicsHelper implements ISicsObserver {
    private static final String TAG = SicsBackgroundHelper.class.getName();
    /**
     * Path handed in by the creator and only read back through getFilename.
     */
    private String filename;
    private View view;
    private int sourceDrawable;

    public SicsBackgroundHelper(final Activity activity, final ISicsCache sicsCache, final String filename) {
        super(activity, sicsCache);
        this.filename = filename;
    }

    public final String getFilename() {
        return this.filename;
    }

    /**
     * Both fields must be set before the copy task runs, because doInBackground reads
     * sourceDrawable when it executes and onSicsImageChanged writes to this view.
     */
    public final void setBackground(final View view, final int drawable) {
        this.view = view;
        this.sourceDrawable = drawable;

        startRequest();
    }

    protected final AsyncTask<Context, Void, Boolean> getFileCopyTask(final File cacheFile) {
        return new AsyncTask<Context, Void, Boolean>() {
            protected final Boolean doInBackground(final Context... contexts) {
                // Only the first Context is used, so the task must be executed with at least one.
                return this.createLocalCopy(contexts[0], sourceDrawable, cacheFile.getAbsolutePath());
            }

            protected final void onPostExecute(final Boolean result) {
                if (result) {
                    // On failure nothing is requested and the background stays unchanged.
                    requestImage(cacheFile.getAbsolutePath());
                }
            }

            private Boolean createLocalCopy(final Context context, final int resId, final String path) {
                InputStream is = null;
                FileOutputStream fos = null;
                final Resources resources = context.getResources();
                try {
                    is = resources.openRawResource(resId);
                    fos = new FileOutputStream(path);
                    // Streams the resource in 32768-byte chunks through the supplied buffer.
                    IOUtils.copyLarge(is, fos, new byte[32768]);
                    return true;
                } catch (IOException e) {
                    GLogger.wx(SicsBackgroundHelper.TAG, "Error on copy file", e);
                    return false;
                } finally {
                    // Runs on success and on failure; each stream that was opened is closed.
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(fos);
                }
            }
        };
    }

    public void onSicsImageChanged(final ISicsImage sicsImage) {
        super.onSicsImageChanged(sicsImage);
        // A null drawable leaves the current background in place.
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }
    }
}
