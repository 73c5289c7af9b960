/*
 * Supplies the placeholder image for grid cells. The task built here copies the bundled asset into
 * the given cache file on a background thread and, only on success, requests the image at that
 * path back on the main thread. setPlaceHolder applies the inherited drawable to an ImageView once
 * it exists, and only logs a warning before then.
 */
package com.amazon.gallery.framework.gallery.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.gallery.widget.sics.SicsHelper;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PlaceHolderHelper extends SicsHelper implements ISicsObserver {

    private static final String TAG = PlaceHolderHelper.class.getName();

    public PlaceHolderHelper(final Context context, final ISicsCache sicsCache) {
        super(context, sicsCache);
    }

    @Override
    public final String getFilename() {
        return "image_placeholder.jpg";
    }

    @Override
    protected final AsyncTask<Context, Void, Boolean> getFileCopyTask(final File cacheFile) {
        return new AsyncTask<Context, Void, Boolean>() {

            @Override
            protected final Boolean doInBackground(final Context... params) {
                // params[0] must be the Context passed to execute; calling execute with no
                // arguments throws here.
                return createLocalCopy(params[0], getFilename(),
                		cacheFile.getAbsolutePath());
            }

            @Override
            protected final void onPostExecute(final Boolean result) {
                // A failed copy skips the request, so the placeholder stays unavailable.
                if (result) {
                    requestImage(cacheFile.getAbsolutePath());
                }
            }

            // /////////////////////////////////////////////////////////////////////////////////////////////////////////
            // ////// PRIVATE SECTION ////////
            // /////////////////////////////////////////////////////////////////////////////////////////////////////////

            private Boolean createLocalCopy(final Context context, final String assetName, final String outPath) {
                InputStream is = null;
                AssetManager assetManager = context.getAssets();
                FileOutputStream fos = null;

                try {
                    is = assetManager.open(assetName);

                    fos = new FileOutputStream(outPath);
                    // Copies in 32 KB chunks through the supplied buffer rather than one allocated
                    // per call.
                    IOUtils.copyLarge(is, fos, new byte[32768]);
                    return true;
                } catch (IOException e) {
                    // Any open or copy failure is logged and falls through to return false once
                    // finally has closed both streams.
                    GLogger.wx(TAG, "Error on copy file", e);
                } finally {
                    // closeQuietly accepts null, which covers the case where open failed before
                    // either stream was assigned.
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(fos);
                }
                return false;
            }
        };
    }

    public final void setPlaceHolder(final ImageView view) {
        if (drawable != null) {
            view.setImageDrawable(drawable);
        } else {
            Log.w(TAG, "Placeholder not ready");
        }
    }

}
