/*
 * Every TrackedBitmap adds its byte size when built and subtracts it once when recycled. Each
 * allocating method first checks an estimate against the budget. Decoders pick a power-of-two
 * sample size, decode, then shrink through fitWithin; transforms go through replace, which tracks
 * the result and recycles the input. A platform OutOfMemoryError is turned into the checked
 * exception, so callers handle both kinds of refusal in one place.
 */
package com.amazon.photos.provider;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.local.LocalImageSize;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Decodes, creates and transforms bitmaps, and keeps count of the memory that the bitmaps it made
 * hold until they are recycled. A bitmap that would take the count past the budget, a quarter of
 * the heap, is refused with {@link TrackedBitmapOutOfMemory}, as is one the heap has no room for.
 * The transforming methods recycle the bitmap they are given when they return a new one.
 */
public class BitmapHelper {

    private static final String TAG = "BitmapHelper";

    /**
     * Sum of the byte counts of TrackedBitmaps not yet recycled; atomic so that concurrent
     * creation and recycling don't lose updates.
     */
    private final AtomicLong trackedBytes = new AtomicLong();
    /**
     * Fixed at construction: a heap limit of 256 MB gives a budget of 64 MB.
     */
    private final long budgetBytes = Runtime.getRuntime().maxMemory() / 4;

    /**
     * Where text is drawn in its rectangle: at the left on the bottom edge, or at the left and
     * centred vertically.
     */
    public enum TextAlign {
        LEFT, LEFT_MID
    }

    /**
     * A bitmap counted against the budget until it is recycled.
     */
    public class TrackedBitmap {
        private final Bitmap bitmap;
        /**
         * Captured once, so recycle subtracts exactly the amount the constructor added.
         */
        private final long bytes;
        private boolean recycled;

        TrackedBitmap(@NonNull final Bitmap bitmap) {
            this.bitmap = bitmap;
            this.bytes = bitmap.getByteCount();
            // Counting starts here and never refuses; the budget check belongs to reserve, which
            // callers run before allocating.
            trackedBytes.addAndGet(bytes);
        }

        @NonNull
        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getHeight() {
            return bitmap.getHeight();
        }

        public boolean compress(final Bitmap.CompressFormat format, final int quality, final OutputStream stream) {
            return bitmap.compress(format, quality, stream);
        }

        /**
         * Shares the lock with recycle, so a reader never sees a half-finished recycle.
         */
        public synchronized boolean isRecycled() {
            return recycled;
        }

        /**
         * Frees the bitmap; a second call does nothing.
         */
        public synchronized void recycle() {
            // The guard makes recycling idempotent: recycling a 4 MB bitmap twice lowers the total
            // by 4 MB, not 8.
            if (!recycled) {
                recycled = true;
                bitmap.recycle();
                trackedBytes.addAndGet(-bytes);
            }
        }
    }

    /**
     * A bitmap could not be made for lack of memory.
     */
    public static class TrackedBitmapOutOfMemory extends Exception {
        private static final long serialVersionUID = 1L;

        TrackedBitmapOutOfMemory(final String message) {
            super(message);
        }
    }

    /**
     * @return the dimensions and type of the image file, read without decoding it.
     */
    @NonNull
    public static BitmapFactory.Options getDimensions(@NonNull final File file) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: no pixels are allocated, the decode returns null, and the sizes
        // land in outWidth and outHeight, which callers treat as no image when not positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /**
     * @return the width of the photo scaled, keeping its proportions, to fit the size's bounding
     *         square; photos that fit keep their width.
     */
    public static int calculateBoundedWidth(@NonNull final Photo photo, @NonNull final ImageSize size) {
        return bounded(photo.getWidth(), photo, size);
    }

    /**
     * @return the height of the photo scaled as by {@link #calculateBoundedWidth}.
     */
    public static int calculateBoundedHeight(@NonNull final Photo photo, @NonNull final ImageSize size) {
        return bounded(photo.getHeight(), photo, size);
    }

    /**
     * Scales by the longest side so that both sides share one factor: 4000 by 3000 with bound 1024
     * gives 1024 by 768. An unknown side falls back to the bound itself, and a floor of 1 stops
     * thin images rounding to zero, so 4000 by 1 gives a height of 1.
     */
    private static int bounded(final int side, final Photo photo, final ImageSize size) {
        final int longest = Math.max(photo.getWidth(), photo.getHeight());
        if (side <= 0) {
            return size.getBoundingSize();
        }
        if (longest <= size.getBoundingSize()) {
            return side;
        }
        return Math.max(1, Math.round(side * (float) size.getBoundingSize() / longest));
    }

    /**
     * @return the power of two to sample an image by so that it is not below the bounds by more
     *         than half.
     */
    private static int sampleSize(final int width, final int height, final int maxWidth, final int maxHeight) {
        // Doubles while halving again would still leave both sides at or above the bounds: 4000 by
        // 3000 against 1024 stops at 2, giving 2000 by 1500. An image already smaller keeps 1.
        int sample = 1;
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes the image file at most as large as the size's bounding square.
     *
     * @return the bitmap, or null if the file holds no image.
     */
    @CheckForNull
    public TrackedBitmap decodeWithinBounds(@NonNull final File file, @NonNull final ImageSize size) throws TrackedBitmapOutOfMemory {
        final BitmapFactory.Options bounds = getDimensions(file);
        // A file with no readable image returns null before anything is reserved.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        final int bound = size.getBoundingSize();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, bound, bound);
        // Estimates the sampled size at 4 bytes per pixel before decoding, so an oversize image is
        // refused without allocating: 2000 by 1500 reserves 12,000,000 bytes.
        reserve((long) (bounds.outWidth / options.inSampleSize) * (bounds.outHeight / options.inSampleSize) * 4);
        final Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (final OutOfMemoryError e) {
            // The heap error is converted into the checked exception, so callers see one failure
            // type.
            throw outOfMemory(file.getName());
        }
        if (bitmap == null) {
            return null;
        }
        // Tracked before fitting, so that replace inside fitWithin can recycle it when it scales;
        // on failure it is recycled here so the count does not keep holding it.
        final TrackedBitmap tracked = new TrackedBitmap(bitmap);
        try {
            return fitWithin(tracked, bound, bound);
        } catch (final TrackedBitmapOutOfMemory e) {
            tracked.recycle();
            throw e;
        }
    }

    /**
     * Decodes a drawable resource at most as large as width by height.
     */
    @NonNull
    public TrackedBitmap decodeBitmapResource(final int resourceId, final int width, final int height) throws TrackedBitmapOutOfMemory {
        return decodeBitmapResource(resourceId, width, height, false);
    }

    /**
     * Decodes a drawable resource at most as large as width by height, or, with exactSize,
     * scaled to exactly that size.
     */
    @NonNull
    public TrackedBitmap decodeBitmapResource(final int resourceId, final int width, final int height, final boolean exactSize)
            throws TrackedBitmapOutOfMemory {
        final Resources resources = GlobalScope.getInstance().createContext().getResources();
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, bounds);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            // When the header gives no size, inSampleSize stays at its default and the resource
            // decodes at full size.
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        }
        final Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
        } catch (final OutOfMemoryError e) {
            throw outOfMemory("resource " + resourceId);
        }
        if (bitmap == null) {
            // Unlike the file decoder, a resource without a bitmap is an error rather than null.
            throw new Resources.NotFoundException("No bitmap in resource " + resourceId);
        }
        final TrackedBitmap tracked = new TrackedBitmap(bitmap);
        try {
            // exactSize stretches to the exact width and height, ignoring proportions; otherwise
            // fitWithin only shrinks, keeping them.
            if (exactSize && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                return scale(tracked, width, height);
            }
            return fitWithin(tracked, width, height);
        } catch (final TrackedBitmapOutOfMemory e) {
            tracked.recycle();
            throw e;
        }
    }

    /**
     * Reads the media store's thumbnail of a device image.
     *
     * @return the thumbnail, or null if the media store has none.
     */
    @CheckForNull
    public TrackedBitmap getMediaStoreThumbnail(@NonNull final ContentResolver resolver, final long imageId,
            @NonNull final LocalImageSize size, @CheckForNull final BitmapFactory.Options options) throws TrackedBitmapOutOfMemory {
        // Every size other than MICRO asks for the MINI kind.
        final int kind = size == LocalImageSize.MICRO ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
        // Reserves from the enum's nominal size at 4 bytes per pixel: MICRO 36,864 bytes, MINI
        // 786,432.
        reserve((long) size.width * size.height * 4);
        final Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, kind, options);
        } catch (final OutOfMemoryError e) {
            throw outOfMemory("thumbnail " + imageId);
        }
        return bitmap == null ? null : new TrackedBitmap(bitmap);
    }

    /**
     * @return a new, transparent, mutable bitmap.
     */
    @NonNull
    public TrackedBitmap createBitmap(final int width, final int height, @NonNull final Bitmap.Config config) throws TrackedBitmapOutOfMemory {
        // Reserves 4 bytes per pixel whatever the config: 100 by 100 reserves 40,000.
        reserve((long) width * height * 4);
        try {
            return new TrackedBitmap(Bitmap.createBitmap(width, height, config));
        } catch (final OutOfMemoryError e) {
            throw outOfMemory(width + "x" + height);
        }
    }

    /**
     * @return the bitmap transformed by the matrix.
     */
    @NonNull
    public TrackedBitmap createBitmap(@NonNull final TrackedBitmap source, @NonNull final Matrix matrix) throws TrackedBitmapOutOfMemory {
        final Bitmap bitmap = source.getBitmap();
        // Reserved at the source's size; the result may differ once the matrix scales or rotates
        // it.
        reserve((long) bitmap.getWidth() * bitmap.getHeight() * 4);
        try {
            // replace recycles the source only when the platform returns a new bitmap; if it hands
            // back the source, that same TrackedBitmap comes back.
            return replace(source, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        } catch (final OutOfMemoryError e) {
            throw outOfMemory("transform");
        }
    }

    /**
     * @return the middle of the bitmap with the proportions of width by height, scaled to that
     *         size.
     */
    @NonNull
    public TrackedBitmap cropBitmap(@NonNull final TrackedBitmap source, final int width, final int height) throws TrackedBitmapOutOfMemory {
        final int sourceWidth = source.getWidth();
        final int sourceHeight = source.getHeight();
        int cropWidth = sourceWidth;
        // Tries the full width with the target's proportions and falls back to the full height
        // when that is too tall. 4000 by 3000 to 100 by 100 crops 3000 by 3000 from x 500; 3000 by
        // 4000 to 200 by 100 crops 3000 by 1500 from y 1250.
        int cropHeight = Math.round(sourceWidth * (float) height / width);
        if (cropHeight > sourceHeight) {
            cropHeight = sourceHeight;
            cropWidth = Math.round(sourceHeight * (float) width / height);
        }
        final Matrix matrix = new Matrix();
        // The matrix takes the crop to exactly width by height; both factors match, up to
        // rounding, because the crop keeps the target's proportions.
        matrix.setScale(width / (float) cropWidth, height / (float) cropHeight);
        reserve((long) width * height * 4);
        try {
            return replace(source, Bitmap.createBitmap(source.getBitmap(), (sourceWidth - cropWidth) / 2,
                    (sourceHeight - cropHeight) / 2, cropWidth, cropHeight, matrix, true));
        } catch (final OutOfMemoryError e) {
            throw outOfMemory("crop");
        }
    }

    /**
     * @return a mutable copy of the bitmap in the given configuration.
     */
    @NonNull
    public TrackedBitmap getMutable(@NonNull final TrackedBitmap source, @NonNull final Bitmap.Config config) throws TrackedBitmapOutOfMemory {
        final Bitmap bitmap = source.getBitmap();
        // A bitmap that is already mutable in the wanted config is returned as is, neither copied
        // nor recycled, so the caller keeps the same object.
        if (bitmap.isMutable() && bitmap.getConfig() == config) {
            return source;
        }
        reserve((long) bitmap.getWidth() * bitmap.getHeight() * 4);
        try {
            // The copy replaces the source, which is recycled.
            return replace(source, bitmap.copy(config, true));
        } catch (final OutOfMemoryError e) {
            throw outOfMemory("copy");
        }
    }

    /**
     * Draws a background rectangle and, over it, the text in its rectangle, cut at the end with
     * an ellipsis when it is too wide.
     *
     * @return the bitmap drawn on: the given one, or a mutable copy of it.
     */
    @NonNull
    public TrackedBitmap addOverlayTextToBitmap(@NonNull final TrackedBitmap source, @NonNull final String text,
            @NonNull final Paint backgroundPaint, @NonNull final Rect backgroundRect, @NonNull final TextPaint textPaint,
            @NonNull final Rect textRect, @NonNull final TextAlign align) throws TrackedBitmapOutOfMemory {
        final Bitmap.Config config = source.getBitmap().getConfig();
        // A null config falls back to ARGB_8888. Passing the source's own config means a mutable
        // source is drawn on in place.
        final TrackedBitmap target = getMutable(source, config != null ? config : Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(target.getBitmap());
        canvas.drawRect(backgroundRect, backgroundPaint);
        // Sets LEFT on the caller's paint, which stays set after return; the x passed to drawText
        // is then the text's left edge.
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Measured with the same paint that draws it, so the cut matches the drawn width.
        final String shown = TextUtils.ellipsize(text, textPaint, textRect.width(), TextUtils.TruncateAt.END).toString();
        final float baseline;
        if (align == TextAlign.LEFT_MID) {
            final Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative and descent positive, so this centres the glyph box: an ascent of
            // -14 and a descent of 4 put the baseline 5 below the centre, with the glyphs spanning
            // from 9 above to 9 below.
            baseline = textRect.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        } else {
            // LEFT sets the baseline on the bottom edge, so descenders fall below the rect.
            baseline = textRect.bottom;
        }
        canvas.drawText(shown, textRect.left, baseline, textPaint);
        return target;
    }

    private TrackedBitmap fitWithin(final TrackedBitmap tracked, final int maxWidth, final int maxHeight) throws TrackedBitmapOutOfMemory {
        final int width = tracked.getWidth();
        final int height = tracked.getHeight();
        // Never enlarges; a bitmap that fits comes back unchanged.
        if (width <= maxWidth && height <= maxHeight) {
            return tracked;
        }
        // One factor for both sides keeps the proportions: 2000 by 1500 into 1024 by 1024 takes
        // 0.512 and becomes 1024 by 768.
        final float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
        // The floor of 1 keeps very thin images from rounding to a zero side.
        return scale(tracked, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    private TrackedBitmap scale(final TrackedBitmap tracked, final int width, final int height) throws TrackedBitmapOutOfMemory {
        // Reserves the target size before scaling, while the source is still counted, since both
        // exist at once.
        reserve((long) width * height * 4);
        try {
            // Filtering is on; the scaled bitmap replaces and recycles the source unless the
            // platform returns the same bitmap.
            return replace(tracked, Bitmap.createScaledBitmap(tracked.getBitmap(), width, height, true));
        } catch (final OutOfMemoryError e) {
            throw outOfMemory("scale");
        }
    }

    /**
     * Tracks the new bitmap and recycles the source, unless they are the same.
     */
    private TrackedBitmap replace(final TrackedBitmap source, final Bitmap bitmap) {
        // Identity check, because platform bitmap calls can return their input when nothing
        // changes; recycling it would then free the result.
        if (bitmap == source.getBitmap()) {
            return source;
        }
        // The new bitmap is counted before the source is released, so the total briefly holds
        // both, just as memory does.
        final TrackedBitmap result = new TrackedBitmap(bitmap);
        source.recycle();
        return result;
    }

    /**
     * Refuses an allocation that would take the tracked memory past the budget.
     */
    private void reserve(final long bytes) throws TrackedBitmapOutOfMemory {
        // Only checks, it does not add; the bytes are counted once a TrackedBitmap is built. With
        // a 64 MB budget and 60 MB tracked, an 8 MB request is refused.
        if (trackedBytes.get() + bytes > budgetBytes) {
            throw outOfMemory(bytes + " more bytes with " + trackedBytes.get() + " of " + budgetBytes + " in use");
        }
    }

    /**
     * Logs and returns rather than throws, so call sites write throw outOfMemory(...) and the
     * compiler sees the exit.
     */
    private static TrackedBitmapOutOfMemory outOfMemory(final String what) {
        Log.w(TAG, "Out of memory for bitmap: %s", what);
        return new TrackedBitmapOutOfMemory(what);
    }
}
