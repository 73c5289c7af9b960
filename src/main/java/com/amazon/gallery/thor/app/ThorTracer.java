/*
 * Forwards GTracer sections to android.os.Trace, where each endSection closes the latest
 * beginSection on the same thread.
 */
package com.amazon.gallery.thor.app;

import android.os.Trace;

import com.amazon.gallery.foundation.utils.log.GTracer;

public final class ThorTracer implements GTracer {
    public final void beginSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public final void endSection() {
        Trace.endSection();
    }
}
