/*
 * Generates the smaller cached sizes of a photo after one size has loaded. As a load callback,
 * onImageLoaded walks down the ImageSize order from the loaded size, cutting each next size from
 * the one above it through native code. It stops at SIZE_128, and load failures are ignored.
 */
package com.amazon.photos.provider;

import android.graphics.BitmapFactory;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.EnumSet;

public class ImageResizer implements ImageStore.ImageStoreLoadedCallback
{
    private static final String TAG = "ImageResizer";

    /**
     * EnumSet iterates in declaration order, so the array built from it below holds each size at
     * the index of its ordinal.
     */
    public static final EnumSet<ImageSize> CUT_SIZES = EnumSet.allOf(ImageSize.class);

    /**
     * Calculate the divisor to scale a photo by, based on the difference between the source image size and the
     * destination image size.
     *
     * @param src must be an {@link com.amazon.photos.provider.ImageSize} that is larger than dest
     * @param dest must be a {@link com.amazon.photos.provider.ImageSize} that is smaller than src
     * @return 1 &lt;&lt; n where n is the difference in the two image sizes
     */
    public static int denom(@NonNull final ImageSize src, @NonNull final ImageSize dest)
    {
        // For example, SIZE_1024 (ordinal 4) to SIZE_128 (ordinal 1) gives 1 << 3 = 8. This relies
        // on each ImageSize being double the one before.
        final int difference = src.ordinal() - dest.ordinal();
        return 1 << difference;
    }

    @Override
    public void onImageLoaded(@NonNull final Photo photo, @NonNull final ImageSize imageSize, @NonNull final File photoFile)
    {
        final BitmapFactory.Options dimensions = BitmapHelper.getDimensions(photoFile);
        final int minDim = Math.max(dimensions.outWidth, dimensions.outHeight);

        // Only files whose larger side is a power of two are cut. A 1024 by 768 file passes, while
        // a 1000 by 750 file returns without cutting.
        if (!isPowerOfTwo(minDim)) {
            return;
        }

        InternalDiskImageStore imageStore = GlobalScope.getInstance().createInternalDiskImageStore();

        // Only SIZE_64 sorts before SIZE_128, and skipping it also keeps desIndex from going to
        // -1.
        if (imageSize.compareTo(ImageSize.SIZE_128) < 0) {
            Log.d(TAG, String.format("Skipping, in image is %s", imageSize));
        }
        else {
            final ImageSize[] allSizes = CUT_SIZES.toArray(new
                    ImageSize[CUT_SIZES.size()]);

            int sourceIndex = imageSize.ordinal();
            int desIndex = imageSize.ordinal() - 1;
            ImageSize source = imageSize;
            ImageSize destination = allSizes[desIndex];

            try {
                // Source and destination stay one ordinal apart, so each cut halves. Loading
                // SIZE_512 cuts 256 from 512, then 128 from 256, and then destination reaches
                // SIZE_64 and the loop ends.
                while (destination.compareTo(ImageSize.SIZE_128) >= 0) {
                    String inImage =
                            imageStore.getFileAbsolutePath(photo, source);
                    String outImage =
                            imageStore.getFileAbsolutePath(photo, destination);

                    int scale = denom(source, destination);

                    // An existing destination is not recut, but it still becomes the source for
                    // the next smaller size.
                    if (imageStore.exists(photo, destination)) {
                        source = allSizes[--sourceIndex];
                        destination = allSizes[--desIndex];
                        continue;
                    }

                    if (scale > 8) {
                        Log.e(TAG, "Unable to down scale by more than factor of 8");
                        continue;
                    }
                    else {
                        long start = System.currentTimeMillis();
                        resizeAndSave(inImage, outImage, scale);
                        long duration = System.currentTimeMillis() - start;
                        Log.d(TAG, String.format("Cut image from %s to %s " + "in %d ms", source, destination, duration));
                    }

                    source = allSizes[--sourceIndex];
                    destination = allSizes[--desIndex];
                }
            } catch (Exception e) {
                // Any exception from a cut ends the walk, and sizes already written stay on disk.
                Log.d(TAG, "Skipping remaining cuts due to: " + e);
            }
        }
    }

    /**
     * x & -x isolates the lowest set bit: 512 & -512 is 512, while 768 & -768 is 256. Zero also
     * passes, since 0 & -0 is 0.
     */
    private boolean isPowerOfTwo(final int minDim)
    {
        // True when at most one bit is set
        return (minDim & -minDim) == minDim;
    }

    @Override
    public void onImageLoadFailure(final Photo photo, final ImageSize desiredSize, final ErrorCode errorCode)
    {
        return;
    }

    private native void resizeAndSave(final String source, final String dest,
                                      final int scale);
}
