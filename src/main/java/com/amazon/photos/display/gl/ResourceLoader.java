package com.amazon.photos.display.gl;

import android.content.Context;
import android.content.res.Resources;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Gives the GL drawables the app's resources, from the context the global scope is built with.
 */
public final class ResourceLoader {

    @CheckForNull
    private static Resources resources;

    private ResourceLoader() {
    }

    public static synchronized void initialize(@NonNull final Context context) {
        resources = context.getApplicationContext() != null ? context.getApplicationContext().getResources() : context.getResources();
    }
}
