// Stand-in for the Aviary photo editor SDK's MoaHD, the engine that renders an editing session at
// full resolution. It decodes the source with the platform's codecs (down-sampled to the size limit),
// and writes it as a JPEG. The stand-in editor has no tools, so sessions record no actions to replay.
package com.aviary.android.feather.headless.moa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aviary.android.feather.headless.AviaryExecutionException;
import com.aviary.android.feather.headless.utils.MegaPixels;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MoaHD {
    private static final int JPEG_QUALITY = 90;

    private long maxPixels = Long.MAX_VALUE;
    private Bitmap bitmap;

    public void setMaxMegaPixels(final MegaPixels megaPixels) {
        maxPixels = megaPixels.getPixels();
    }

    public void load(final String path) throws AviaryExecutionException {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while ((long) (bounds.outWidth / options.inSampleSize) * (bounds.outHeight / options.inSampleSize) > maxPixels) {
            options.inSampleSize *= 2;
        }
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new AviaryExecutionException("Cannot decode " + path, null);
        }
    }

    /** Replays recorded editor actions; the stand-in editor records none. */
    public void applyActions(final String actions) {
    }

    public void save(final String path) throws AviaryExecutionException {
        if (bitmap == null) {
            throw new AviaryExecutionException("No image loaded", null);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (final IOException e) {
            throw new AviaryExecutionException("Cannot write " + path, e);
        }
    }

    public void dispose() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
