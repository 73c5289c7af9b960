/*
 * Fetches cloud photos over HTTP on the NetworkExecutor's foreground path and reports the outcome
 * to the supplied callbacks. loadImage wraps the request in a GetHttpImageOperation. Its get
 * checks a per-photo file in the activity's cache directory, downloads into it only on a miss, and
 * records the image's width and height on the photo either way. The ResultHandler then sends a
 * returned file to onImageLoaded, and sends any TerminalException or a null file to
 * onImageLoadFailure with HTTP_ERROR. The Future returned is the one the executor hands back.
 */
package com.amazon.photos.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.model.Photo;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.service.http.HttpPhoto;
import com.amazon.photos.service.http.TerminalException;
import com.amazon.photos.service.http.TransientException;
import com.amazon.photos.utils.HttpUtils;
import com.amazon.photos.utils.IOUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

public class HttpImageStore implements ImageStore
{
    private static final String TAG = "HttpImageStore";

    @NonNull
    private final HttpClient s3HttpClient;

    public HttpImageStore(@NonNull final Context context, @NonNull final ImageCacheStore localCacheStore)
    {
        this.s3HttpClient = HttpUtils.createHttpClient(context);
    }

    public Future<File> loadImage(@NonNull final Photo photo, @NonNull final ImageSize desiredSize, @CheckForNull final ImageStoreLoadedCallback... callbacks)
    {
        // The cast throws ClassCastException for any photo that is not an HttpPhoto.
        final HttpPhoto httpPhoto = (HttpPhoto) photo;
        Log.v(TAG, "loading image");
        final Future<File> result = NetworkExecutor.getInstance().executeForeground(
                new GetHttpImageOperation(httpPhoto, desiredSize, httpPhoto.getActivity()), new NetworkExecutor.ResultHandler<File>()
        {
            @Override
            public void onSuccess(final File photoFile)
            {
                // A null file is routed through onFailure, so callbacks see it as HTTP_ERROR, the
                // same as a download error.
                if (photoFile == null)
                {
                    onFailure(new TerminalException(new FileNotFoundException()));
                }
                else
                {
                    // The varargs array may be null, so it is checked before iterating. An empty
                    // array simply notifies no one.
                    if (callbacks != null)
                    {
                        for (final ImageStoreLoadedCallback callback : callbacks)
                        {
                            callback.onImageLoaded(httpPhoto, desiredSize, photoFile);
                        }
                    }
                }
            }

            @Override
            public void onFailure(final TerminalException e)
            {
                Log.w(TAG, "An error occured downloading the image from HTTP", e);
                if (callbacks != null)
                {
                    for (final ImageStoreLoadedCallback callback : callbacks)
                    {
                        callback.onImageLoadFailure(httpPhoto, desiredSize, ErrorCode.HTTP_ERROR);
                    }
                }
            }
        });
        return result;
    }

    /**
     * Performs the blocking fetch for one photo. Instances are run by the NetworkExecutor and use
     * the enclosing store's HTTP client.
     */
    public class GetHttpImageOperation implements NetworkExecutor.NetworkOperation<File>
    {
        private HttpPhoto photo;
        private Activity activity;
        @CheckForNull
        @NonNull
        private String downloadURL;

        private final ImageSize imageSize;

        public GetHttpImageOperation(@NonNull final HttpPhoto photo, @NonNull final ImageSize imageSize, final Activity activity)
        {
            this.photo = photo;
            this.activity = activity;
            // The URL is read once here, so a later change to the photo's URL does not affect this
            // operation.
            this.downloadURL = photo.getUrl();
            this.imageSize = imageSize;
        }

        @Override
        public File get() throws TerminalException, TransientException
        {
            Log.d(TAG, "Loading image URL: " + downloadURL);

            // The path depends only on the photo id, so every requested size of one photo reads
            // and writes the same cached file.
            final String path = activity.getCacheDir() + File.separator + "previewGalleryCache/" + photo.getId().toString();
            File cacheFile = new File(path);

            if (cacheFile.exists())
            {   //cache hit.  load from cache
                Log.d(TAG, "Cache hit!");
                // On a hit only the dimensions are read from the cached file, and nothing is
                // downloaded.
                final BitmapFactory.Options opt = BitmapHelper.getDimensions(cacheFile);
                photo.setHeight(opt.outHeight);
                photo.setWidth(opt.outWidth);
                photo.setLoaded();
            }

            else
            {           //cache miss.  Download and save
                Log.d(TAG, "Downloading image from URL: " + downloadURL);

                final InputStream contents = doDownload(downloadURL);
                try
                {
                    cacheFile = new File(path);
                    // Creates the cache directory on first use so the file can be written under
                    // it.
                    cacheFile.getParentFile().mkdirs();
                    IOUtils.storeFile(contents, cacheFile);
                }
                catch (IOException e)
                {
                    // A partly written file is removed so the next call sees a cache miss instead
                    // of a truncated image. The error is reported as transient.
                    cacheFile.delete();
                    throw new TransientException(e);
                }

                final BitmapFactory.Options opt = BitmapHelper.getDimensions(cacheFile);
                Log.d(TAG, "Photo width:height" + opt.outWidth + ":" + opt.outHeight);
                photo.setHeight(opt.outHeight);
                photo.setWidth(opt.outWidth);
                photo.setLoaded();
            }
            return cacheFile;
        }

        /**
         * Returns a stream over the body of a 200 response, or null when the URL is null or the
         * response carries no entity. Throws TerminalException when offline or on a non-200
         * status.
         */
        @CheckForNull
        private InputStream doDownload(@CheckForNull final String downloadUrl) throws TerminalException, TransientException
        {
            InputStream result = null;
            if (downloadUrl != null)
            {
                // Checked before any request, so an offline device fails at once with a
                // TerminalException.
                if (!GlobalScope.getInstance().createDeviceStateManager().getNetworkManager().isNetworkConnected())
                {
                    throw new TerminalException("No network connection available");
                }
                final HttpUriRequest request = new HttpGet(downloadUrl);
                HttpEntity downloadEntity = null;
                try
                {
                    final HttpResponse response = s3HttpClient.execute(request);
                    if (response.getStatusLine().getStatusCode() == 200)
                    {
                        downloadEntity = response.getEntity();
                        if (downloadEntity != null)
                        {
                            // BufferedHttpEntity reads a non-repeatable body into memory, so the
                            // stream returned below stays readable after finally consumes the
                            // entity. The wrapper takes the original's place for that step.
                            final HttpEntity cachedEntity = new BufferedHttpEntity(downloadEntity);
                            downloadEntity = cachedEntity;
                            result = cachedEntity.getContent();
                        }
                    }
                    else
                    {
                        // Any status other than 200, including other 2xx codes, is treated as
                        // terminal. The body is taken so that finally consumes it.
                        downloadEntity = response.getEntity();
                        throw new TerminalException(String.format("HTTP Failure with Status Code %d Message: %s",
                                response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
                    }
                }
                catch (final ClientProtocolException e)
                {
                    throw new TerminalException(e);
                }
                catch (final IOException e)
                {
                    // I/O failures such as a dropped connection are reported as transient.
                    // Protocol errors above and any other exception are terminal.
                    throw new TransientException(e);
                }
                catch (final Exception e)
                {
                    throw new TerminalException(e);
                }
                finally
                {
                    // Consuming finishes reading the body and closes its stream. An error doing so
                    // is only logged, so it cannot replace the method's result or exception.
                    if (downloadEntity != null)
                    {
                        try
                        {
                            downloadEntity.consumeContent();
                        }
                        catch (final IOException e)
                        {
                            Log.e(TAG, "IOException while trying to consume HttpEntity", e);
                        }
                    }
                }
            }

            return result;
        }
    }
}
