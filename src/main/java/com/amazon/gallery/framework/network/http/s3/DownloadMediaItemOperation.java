/*
 * Downloads a media item's bytes by first resolving its download URL through the given URL
 * operation and then issuing an HTTP GET with the supplied client inside a nested NetworkExecutor
 * operation. The URL operation is shared state: get() runs it through the executor only when it
 * has no URL yet, and the URL, dimensions and original file size it holds afterwards are read by
 * doDownload. A 200 response body is wrapped in a ReusedBufferHttpEntity and returned as an
 * AssetInputStream. I/O errors, 5xx and 429 become TransientException, while protocol errors,
 * other statuses, a missing URL or a null result become TerminalException. The profiler receives a
 * success or failure timing and a bandwidth figure for each request.
 */
package com.amazon.gallery.framework.network.http.s3;

import android.os.SystemClock;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Timer;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.AssetInputStream;
import com.amazon.gallery.framework.network.http.ReusedBufferHttpEntity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.operations.GetMediaItemURLOperation;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class DownloadMediaItemOperation implements NetworkExecutor.NetworkOperation {

    private static final String TAG = DownloadMediaItemOperation.class.getName();

    private ObjectID mediaItemId;
    /**
     * Supplies the download URL, downloaded width and height, and original file size, which are
     * all read only after the URL lookup has run.
     */
    private GetMediaItemURLOperation mediaItemURLOperation;
    private HttpClient s3HttpClient;

    /**
     * Used for every request that has a URL: it times the S3 download and records the measured
     * bandwidth.
     */
    private final ComponentProfiler profiler;

    public DownloadMediaItemOperation(ObjectID mediaItemId, GetMediaItemURLOperation mediaItemURLOperation,
            HttpClient s3HttpClient, ComponentProfiler profiler) {
        this.mediaItemId = mediaItemId;
        this.mediaItemURLOperation = mediaItemURLOperation;
        this.s3HttpClient = s3HttpClient;
        this.profiler = profiler;
    }

    @Override
    public final Object get() throws TerminalException, TransientException {
        // The second null check turns a lookup that yields no URL into a terminal failure, so no
        // GET is ever built from a null URL.
        if (mediaItemURLOperation.getDownloadUrl() == null) {
            NetworkExecutor.getInstance().execute(mediaItemURLOperation);
            if (mediaItemURLOperation.getDownloadUrl() == null) {
                throw new TerminalException("Failed to get download url.");
            }
        }

        // doDownload returns null when the 200 response carries no entity, and get() then reports
        // this as a terminal download failure.
        AssetInputStream result = doDownload( mediaItemId,
                                mediaItemURLOperation.getDownloadUrl(),
                                mediaItemURLOperation.getDownloadedWidth(),
                                mediaItemURLOperation.getDownloadedHeight());

        if (result == null) {
            throw new TerminalException("Failed to download file.");
        }
        return result;
    }

    /**
     * Returns an AssetInputStream for a 200 response and null when the URL is null or the body
     * entity is missing; every other outcome throws.
     */
    private AssetInputStream doDownload(ObjectID mediaItemId, String downloadUrl, int downloadedWidth,
            int downloadedHeight ) throws TerminalException, TransientException {
        HttpEntity entity = null;
        AssetInputStream assetInputStream = null;
        try {
            if (downloadUrl != null) {
                final HttpUriRequest request  =  new HttpGet(downloadUrl);
                // Stopped with false on terminal failures and with true once a 200 body has been
                // wrapped.
                Timer timer = profiler.newTimer(RestClient.MetricsEvent.S3Download);
                final long requestStartTime = SystemClock.uptimeMillis();
                try {
                    // The inner operation logs an IOException and rethrows it as a transient
                    // error (terminal for protocol errors), so the executor can retry a failed
                    // request.
                    final HttpResponse response = NetworkExecutor.getInstance().execute(new NetworkExecutor.NetworkOperation() {
                        @Override
                        public final Object get() throws TerminalException, TransientException {
                            return executeRequest();
                        }

                        private HttpResponse executeRequest() throws TerminalException, TransientException {
                            HttpResponse response = null;
                            try {
                                response = s3HttpClient.execute(request);
                            } catch (ClientProtocolException cpe) {
                                GLogger.ex(TAG, "Encounted an IO exception making request with s3 client", cpe);
                                throw new TerminalException(cpe);
                            } catch (IOException e) {
                                GLogger.ex(TAG, "Encounted an IO exception making request with s3 client", e);
                                throw new TransientException(e);
                            }
                            return response;
                        }
                    });

                    // A status of 0 stands for no response, and it falls to the terminal branch
                    // because 0 is neither 5xx nor 429.
                    final int status = response == null ? 0 : response.getStatusLine().getStatusCode();
                    if (response == null || status != HttpStatus.SC_OK) {
                        // Held so that the finally block consumes the error body.
                        entity = response == null ? null : response.getEntity();
                        // Throw TransientException for 5xx range errors and 429 errors
                        if (status >= 500 && status < 600 || status == 429) {
                            // The response is non-null here because a null response gives status
                            // 0, which never reaches this branch.
                            throw new TransientException(request.getURI().toString(), response.getStatusLine());
                        } else {
                            final String message = response == null ? "HTTP Failure with no response"
                                    : String.format("HTTP Failure with Status Code %d Message: %s",
                                    response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                            timer.stop(false);
                            throw new TerminalException(message);
                        }
                    } else {
                        // Make a rentrant buffer entity if we can
                        HttpEntity s3Entity = response.getEntity();
                        if (s3Entity == null) {
                            GLogger.e(TAG, "Entity was null for Request %s", request);
                            return null;
                        }
                        // Keep the raw entity so it is still consumed if wrapping fails
                        entity = s3Entity;
                        entity = new ReusedBufferHttpEntity(s3Entity);

                        timer.stop(true);

                        final long requestEndTime = SystemClock.uptimeMillis();
                        // For example, 500,000 bytes received in 2,000 ms gives 2.0 s and 500,000
                        // × 8 / 2.0 = 2,000,000 bits per second.
                        final double requestTimeSeconds = (requestEndTime - requestStartTime) / 1000.0;
                        final long bandwidthBps = (long) (((entity.getContentLength() * 8) / requestTimeSeconds));
                        profiler.trackTimer(RestClient.MetricsEvent.DownloadBandwidth, bandwidthBps);

                        // The cast holds because entity was set to the wrapper just above; the
                        // content length comes from the wrapped entity.
                        assetInputStream = new AssetInputStream((ReusedBufferHttpEntity) entity,
                                entity.getContent(), mediaItemURLOperation.getOriginalFileSizeBytes(),
                                entity.getContentLength(), downloadedWidth, downloadedHeight);

                        return assetInputStream;
                    }

                } catch (ClientProtocolException cpe) {
                    timer.stop(false);
                    throw new TerminalException(cpe);
                } catch (IOException e) {
                    timer.stop(false);
                    throw new TransientException(e);
                }
            }
        } finally {
            // A failed answer's body is consumed too, so that its connection goes back to the
            // client's pool.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    GLogger.e(TAG, "IOException while trying to consume HttpEntity", e);
                }
            }
        }
        // Reached only when downloadUrl is null.
        return null;
    }

    @Override
    public String toString() {
        // The URL is read live from the lookup operation, so it is null until that operation has
        // run.
        return "DownloadMediaItemOperation [" +
                "mediaItemId=" + mediaItemId + ", " + "downloadUrl=" + mediaItemURLOperation.getDownloadUrl() + "]";
    }
}
