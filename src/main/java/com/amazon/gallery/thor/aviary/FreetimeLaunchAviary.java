/*
 * Narrows the Aviary editor to a short list of tools, reusing the rest of the parent launcher's
 * intent setup unchanged.
 */
package com.amazon.gallery.thor.aviary;

import android.content.Context;
import android.content.Intent;

/**
 * Customized the tool-list for invoking the Aviary SDK.
 */
public final class FreetimeLaunchAviary extends ThorLaunchAviary {

    public FreetimeLaunchAviary(final Context context) {
        super(context);
    }

    @Override
    protected final void setOptionalExtras(final Intent intent) {
        // Replaces the parent's longer list, because the parent's launch calls this hook in place
        // of its own default tool list.
        intent.putExtra("tools-list", new String[]{"CROP", "ADJUST", "STICKERS", "TEXT", "DRAWING"});
    }
}
