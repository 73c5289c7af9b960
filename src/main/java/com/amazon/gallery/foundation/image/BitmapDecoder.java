/*
 * Loads bitmaps in two passes. A bounds-only decode reads the source's size. sample then picks an
 * inSampleSize from that size and the larger wanted side, and turns bounds-only mode off. A second
 * decode with the same options yields the reduced bitmap. URIs go through the content resolver,
 * files and resources straight through BitmapFactory. The ToBitmap variants draw the result scaled
 * into a caller's bitmap and recycle the temporary one.
 */
package com.amazon.gallery.foundation.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.amazon.gallery.foundation.gfx.GfxUtils;
import com.amazon.gallery.foundation.utils.log.GLogger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images from files, content URIs and resources, subsampled to about the size they are
 * needed at. Decoding failures give null (or leave a target bitmap untouched).
 */
public final class BitmapDecoder {
    private static final String TAG = BitmapDecoder.class.getName();

    private BitmapDecoder() {
    }

    /**
     * Reads only the size of the image: outWidth and outHeight of the returned options, -1 when it
     * cannot be read.
     */
    public static BitmapFactory.Options getBitmapDimensions(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode BitmapFactory fills outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        decodeUri(context, uri, options);
        return options;
    }

    public static Bitmap loadBitmapFromUri(Context context, Uri uri, int width, int height) {
        // The options from the bounds pass are reused for the real decode; sample switches
        // inJustDecodeBounds back off.
        BitmapFactory.Options options = getBitmapDimensions(context, uri);
        // A zero or negative size means the source could not be read, so the second decode is
        // skipped.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        sample(options, width, height);
        return decodeUri(context, uri, options);
    }

    /**
     * Decodes the file and turns it upright by the given orientation in degrees.
     */
    public static Bitmap loadBitmapFromFile(String path, int width, int height, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        sample(options, width, height);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Any multiple of 360, including 0, needs no rotation; 90 or -270 still rotate.
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix rotation = new Matrix();
        rotation.postRotate(orientation);
        // The true flag filters while rotating; createBitmap may return its source when the matrix
        // changes nothing, hence the identity check below.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
        if (rotated != bitmap) {
            // Recycles only the original, never the bitmap being returned.
            bitmap.recycle();
        }
        return rotated;
    }

    public static Bitmap loadBitmapFromResource(Resources resources, Integer resourceId, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);
        // The same size goes in for both sides, so it bounds the longer side of the decoded image.
        sample(options, size, size);
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }

    /**
     * Draws the file's image scaled into the whole of the given bitmap.
     */
    public static void loadFileToBitmap(Bitmap target, String path, int width, int height) {
        // Orientation 0 means the file is drawn as stored, unrotated.
        drawInto(target, loadBitmapFromFile(path, width, height, 0));
    }

    /**
     * Draws the image at the URI scaled into the whole of the given bitmap.
     */
    public static void loadUriToBitmap(Bitmap target, Context context, Uri uri, int width, int height) {
        drawInto(target, loadBitmapFromUri(context, uri, width, height));
    }

    private static void sample(BitmapFactory.Options options, int width, int height) {
        // Only the larger of the two wanted sides is passed on.
        options.inSampleSize = GfxUtils.calculateInSampleSize(options, Math.max(width, height));
        // Must be cleared, or the second decode would again return only bounds and a null bitmap.
        options.inJustDecodeBounds = false;
    }

    /**
     * Serves both passes; in the bounds pass the returned bitmap is null and only the filled
     * options matter.
     */
    private static Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A null stream is treated like an unreadable source.
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            GLogger.ex(TAG, "Unable to read " + uri, e);
            return null;
        } finally {
            // Runs on every path, and closeQuietly accepts the null left when opening failed.
            IOUtils.closeQuietly(in);
        }
    }

    private static void drawInto(Bitmap target, Bitmap source) {
        if (source != null) {
            // A null source rectangle takes the whole source, and the destination covers the whole
            // target, so the aspect ratio may change; FILTER_BITMAP_FLAG smooths the scaling.
            new Canvas(target).drawBitmap(source, null, new Rect(0, 0, target.getWidth(), target.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            // The temporary bitmap is recycled at once; the target keeps the drawn pixels.
            source.recycle();
        }
    }
}
