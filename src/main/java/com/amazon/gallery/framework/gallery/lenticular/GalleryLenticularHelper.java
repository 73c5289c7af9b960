/*
 * Passes the context straight to LenticularHelper and adds no behaviour of its own.
 */
package com.amazon.gallery.framework.gallery.lenticular;

import android.content.Context;

import com.amazon.gallery.framework.data.store.LenticularHelper;

/**
 * The lenticular support of the gallery, held as a bean of the application: it splits a
 * downloaded lenticular file into its frames.
 */
public class GalleryLenticularHelper extends LenticularHelper {
    public GalleryLenticularHelper(Context context) {
        super(context);
    }
}
