/*
 * Tracing back end that receives sections: each begins with a name and ends without one.
 */
package com.amazon.gallery.foundation.utils.log;

/**
 * Receives the sections that {@link GTrace} marks.
 */
public interface GTracer {
    void beginSection(String sectionName);

    void endSection();
}
