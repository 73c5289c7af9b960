package com.amazon.avod.graphics.util;

import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;

/**
 * Static utility functions for working with SICS.
 */
public final class SicsUtils {

    /**
     * Request the {@code SicsImageState.Available} state and priority for the
     * given {@code IFileIdentifier}.
     * @param sicsCache the cache used to request images
     * @param fileId the id being requested
     * @param priority the priority to use when requested the image
     * @throws SicsException
     */
    public static void requestAvailable(final ISicsCache sicsCache, final IFileIdentifier fileId,
            final long priority) throws SicsException {
        // A null id is a no-op rather than an error.
        if (null != fileId) {
            final ISicsImage sicsImage = sicsCache.get(fileId);
            // The state is requested before the priority. If requestImageState throws, the
            // SicsException reaches the caller and the priority is left unchanged.
            sicsImage.requestImageState(SicsImageState.Available);
            sicsImage.requestPriority(priority);
        }
    }
}
