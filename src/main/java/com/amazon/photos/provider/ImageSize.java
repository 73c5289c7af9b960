package com.amazon.photos.provider;

import com.amazon.photos.display.gl.GLHelper;

import edu.umd.cs.findbugs.annotations.NonNull;

public enum ImageSize
{
    /**
     * Order matters: ordinals rise with size and each bounding size is double the previous one.
     * denom and determinePhotoSize rely on both.
     */
    SIZE_64(64), SIZE_128(128), SIZE_256(256), SIZE_512(512), SIZE_1024(1024), SIZE_2048(2048), SIZE_4096(4096);

    /**
     * The largest size overall. It isn't necessarily the size used for display; see {@link #LARGEST_DISPLAYABLE}.
     */
    public static final ImageSize LARGEST = SIZE_4096;

    /**
     * The largest size that is <b>actually used for display, not memory caching</b>. Must be <= LARGEST.
     */
    public static final ImageSize LARGEST_DISPLAYABLE = SIZE_2048;
    public static final ImageSize SMALLEST = SIZE_64;

    private static final ImageSize[] sizes = ImageSize.values();
    private static final int LOG2_SMALLEST = GLHelper.log2(SMALLEST.getBoundingSize());

    ImageSize(final int boundingSize)
    {
        this.boundingSize = boundingSize;
    }

    private final int boundingSize;

    public int getBoundingSize()
    {
        return boundingSize;
    }

    /**
     * Determines the photo size that should be used for GL manipulation. Stays at or below {@link #LARGEST}
     * */
    public static @NonNull
    ImageSize determinePhotoSize(final int width, final int height)
    {
        return determinePhotoSize(width, height, LARGEST.boundingSize);
    }

    /**
     * Determines the photo size that should be used for on-screen display. Stays at or below {@link #LARGEST_DISPLAYABLE}
     * */
    public static @NonNull
    ImageSize determinePhotoSizeForDisplay(final int width, final int height)
    {
        return determinePhotoSize(width, height, LARGEST_DISPLAYABLE.boundingSize);
    }

    private static ImageSize determinePhotoSize(final int width, final int height, final int sizesBound)
    {
        int target_size;

        if (width > height)
        {
            target_size = width;
        }
        else
        {
            target_size = height;
        }

        // Clamping to the bound keeps the result at or below that bound's size.
        if (sizesBound < target_size)
        {
            target_size = sizesBound;
        }

        // Subtracting one first keeps exact sizes on their own entry. A longer side of 1024 gives
        // 1023 >> 6 = 15, which is four bits and so SIZE_1024. A side of 1025 gives 16, five bits
        // and so SIZE_2048. Sides of 64 or less give SIZE_64.
        target_size = (target_size - 1) >> LOG2_SMALLEST;

        // find position of most significant bit
        int sizeIndex = 0;
        while(target_size > 0) {
            target_size >>= 1;
            sizeIndex++;
        }

        return sizes[sizeIndex];
    }

}
