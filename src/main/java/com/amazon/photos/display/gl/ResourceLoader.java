/*
 * Offers only a static initialize that accepts a context and keeps nothing; the private
 * constructor stops instances from being made.
 */
package com.amazon.photos.display.gl;

import android.content.Context;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The GL drawables' access to the app's resources. They read them through the global scope's
 * context, so the scope's start, which calls {@link #initialize}, leaves nothing here to keep.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    public static void initialize(@NonNull final Context context) {
    }
}
