// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

import android.content.Context;

/** How decoded images are held: as GL textures or as bitmaps. */
public enum SicsMode {
    DirectTexture,
    Bitmap;

    /** This stand-in decodes into bitmaps only, so that is the mode it detects. */
    public static SicsMode autoDetect(final Context context) {
        return Bitmap;
    }
}
