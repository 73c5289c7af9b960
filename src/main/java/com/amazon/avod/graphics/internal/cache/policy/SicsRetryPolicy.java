/*
 * Re-requests a valid SICS image inside a cache transaction, at its previously requested state and
 * a priority 10 lower. It allows at most three retries per file identifier and after that only
 * logs a warning.
 */
package com.amazon.avod.graphics.internal.cache.policy;

import com.amazon.avod.util.DLog;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Retry policy for failed Sics image requests.
 */
public final class SicsRetryPolicy {

    /**
     * Maps each file identifier to its remaining retry count, held as a latch that is counted down
     * once per retry.
     */
    public final Map<IFileIdentifier, CountDownLatch> mRetryCounter = Maps.newHashMap();

    public final void retryImageRequest(final ISicsCache cache, final ISicsImage image) {
        if (image != null && image.isValid()) {
            CountDownLatch retriesLeft = mRetryCounter.get(image.getFileIdentifier());
            // A count of zero means three retries have already been issued for this identifier.
            if (retriesLeft != null && retriesLeft.getCount() <= 0) {
                DLog.warnf("failed to obtain SICS image: exceeded retry count: cache=%s, image=%s",
                        cache.getConfig().getName(), image);
            } else {
                if (retriesLeft == null) {
                    retriesLeft = new CountDownLatch(3);
                    mRetryCounter.put(image.getFileIdentifier(), retriesLeft);
                }
                // Counted down before the request, so the first call leaves 2 and the fourth call
                // finds 0 and only warns.
                retriesLeft.countDown();

                try {
                    // The priority change and state request share one transaction; on
                    // SicsException the error is logged and the retry stays spent.
                    cache.startTransaction("retryImageRequest()");
                    SicsImageState finalState = image.getImageState(SicsOperationProgress.Request);
                    // Priority drops numerically by 10, e.g. 50 becomes 40.
                    image.requestPriority(image.getPriority(SicsOperationProgress.Request) + -10);
                    image.requestImageState(finalState);
                    cache.commitTransaction();
                } catch (SicsException e) {
                    DLog.exception(e, "Failed to retry image request");
                }
            }
        }
    }
}
