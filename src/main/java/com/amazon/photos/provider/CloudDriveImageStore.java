package com.amazon.photos.provider;

import android.content.Context;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.device.DeviceStateManager;
import com.amazon.photos.device.managers.NetworkConnectivity;
import com.amazon.photos.log.TrapzLogger;
import com.amazon.photos.metrics.AggregatedMetricsCollector;
import com.amazon.photos.metrics.AggregatedMetricsTimer;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.service.http.JsonPhotoAdapter;
import com.amazon.photos.service.http.NoNetworkException;
import com.amazon.photos.service.http.SennaClient;
import com.amazon.photos.service.http.TerminalException;
import com.amazon.photos.service.http.TransientException;
import com.amazon.photos.utils.HttpUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Remote image storage and access using CloudDrive
 *
 * Downloaded images are always stored in the local cache, and then accessed via the ImageCacheStore API
 *
 */
public class CloudDriveImageStore implements ImageStore {

    private static final String TAG = "CloudDriveImageStore";

    /**
     * Null keys map to the generic IMAGE_DOWNLOAD event. A non-null size missing from this map
     * still returns null.
     */
    private static final Map<ImageSize, TrapzLogger.Event> TRAPZ_EVENT_MAP = new HashMap<ImageSize, TrapzLogger.Event>() {
        private static final long serialVersionUID = 1L;
        {
            put(ImageSize.SIZE_128, TrapzLogger.Event.IMAGE_DOWNLOAD_128);
            put(ImageSize.SIZE_256, TrapzLogger.Event.IMAGE_DOWNLOAD_256);
            put(ImageSize.SIZE_512, TrapzLogger.Event.IMAGE_DOWNLOAD_512);
            put(ImageSize.SIZE_1024, TrapzLogger.Event.IMAGE_DOWNLOAD_1024);
            put(ImageSize.SIZE_2048, TrapzLogger.Event.IMAGE_DOWNLOAD_2048);
        }

        @Override
        public @NonNull TrapzLogger.Event get(@CheckForNull Object key) {
            TrapzLogger.Event result = super.get(key);
            if (key == null) {
                result = TrapzLogger.Event.IMAGE_DOWNLOAD;
            }
            return result;
        }
    };

    /**
     * Null keys map to the generic DOWNLOAD_PHOTO metric. Keys missing from this map return null.
     */
    private static final Map<TrapzLogger.Event, MetricsEvent> METRICS_EVENT_MAP = new HashMap<TrapzLogger.Event, MetricsEvent>() {
        private static final long serialVersionUID = 1L;
        {
            put(TrapzLogger.Event.IMAGE_DOWNLOAD_128, MetricsEvent.DOWNLOAD_PHOTO_128);
            put(TrapzLogger.Event.IMAGE_DOWNLOAD_256, MetricsEvent.DOWNLOAD_PHOTO_256);
            put(TrapzLogger.Event.IMAGE_DOWNLOAD_512, MetricsEvent.DOWNLOAD_PHOTO_512);
            put(TrapzLogger.Event.IMAGE_DOWNLOAD_1024, MetricsEvent.DOWNLOAD_PHOTO_1024);
            put(TrapzLogger.Event.IMAGE_DOWNLOAD_2048, MetricsEvent.DOWNLOAD_PHOTO_2048);
        }

        @Override
        public MetricsEvent get(Object key) {
            MetricsEvent result = super.get(key);
            if (key == null) {
                result = MetricsEvent.DOWNLOAD_PHOTO;
            }
            return result;
        }
    };

    @NonNull private final SennaClient sennaClient;
    @NonNull private final ImageCacheStore localCacheStore;
    @NonNull private final Context context;

    private @NonNull HttpClient s3HttpClient;

    /**
     * Constructs a new CloudDriveImageStore
     * @param context A context
     * @param sennaClient A SennaClient
     * @param localCacheStore An ImageCacheStore
     */
    public CloudDriveImageStore(@NonNull final Context context, @NonNull final SennaClient sennaClient, @NonNull final ImageCacheStore localCacheStore, DeviceStateManager deviceStateManager) {
        this.sennaClient = sennaClient;
        this.localCacheStore = localCacheStore;
        this.context = context;
        this.s3HttpClient = HttpUtils.createHttpClient(context);
        // The HTTP client is rebuilt on every connectivity change, whatever the new status. The
        // field is reassigned, so a download already running keeps the client it read.
        deviceStateManager.getNetworkManager().addOnConnectivityChangedListener(new NetworkConnectivity.OnConnectivityChanged() {
            @Override
            public void onNetworkConnectionStatusChanged(NetworkConnectivity.ConnectionStatus connectionType) {
                s3HttpClient = HttpUtils.createHttpClient(context);
            }});
    }

    @Override
    public @NonNull Future<File> loadImage(@NonNull final Photo photo, ImageSize desiredSize, @CheckForNull ImageStoreLoadedCallback... callbacks) {
        // enqueue the requested operation
        return NetworkExecutor.getInstance().executeForeground(new GetImageOperation(photo, desiredSize), new NetworkExecutor.ResultHandler<File>() {

            @Override
            public void onSuccess(final File photoFile) {
                // deliver the result to the callbacks, depending on whether the file exists
                if (photoFile.exists()) {
                    succeed(photoFile);
                } else {
                    fail(ErrorCode.PHOTO_DOES_NOT_EXIST_ON_DISK);
                }
            }

            private void fail(ErrorCode err) {
                // The callbacks varargs may be null, in which case no one is notified.
                if (callbacks != null) {
                    for (ImageStoreLoadedCallback callback : callbacks) {
                        callback.onImageLoadFailure(photo, desiredSize, err);
                    }
                }
            }

            private void succeed(File file) {
                if (callbacks != null) {
                    for (ImageStoreLoadedCallback callback : callbacks) {
                        callback.onImageLoaded(photo, desiredSize, file);
                    }
                }
            }

            @Override
            public void onFailure(TerminalException e) {
                Log.wx(TAG, "An error occured downloading the image from CloudDrive: %s", e.getCause());
                // NoNetworkException is a TerminalException, so it reaches this handler. It is the
                // only failure reported as lost connectivity.
                fail(e instanceof NoNetworkException ? ErrorCode.NO_INTERNET_CONNECTIVITY : ErrorCode.HTTP_ERROR);
            }
        });
    }

    public @NonNull GetImageOperation getImageOperation(@NonNull Photo photo, ImageSize imageSize) {
        return new GetImageOperation(photo, imageSize);
    }

    /**
     * Represents an image download from CloudDrive
     */
    public class GetImageOperation implements NetworkExecutor.NetworkOperation<File> {
        @NonNull private final Photo photo;
        @NonNull private final ImageSize imageSize;
        @CheckForNull private String downloadUrl;

        public GetImageOperation(@NonNull Photo photo, ImageSize imageSize) {
            this.photo = photo;
            this.imageSize = imageSize;
            this.downloadUrl = null;
        }

        /**
         * Process a list of image URL value objects.
         *
         * Each element of @param images should be a dictionary containing keys "url", "width", and "height"
         * Calling this method will set the downloadUrl that most closely matches the requested image size
         * @param images
         */
        public void processImageURLs(List<Map<String, Object>> images) {
            processImageURLs(images, imageSize);
        }

        /**
         * This parameter shadows the field. The clamping below changes only the lookup here; the
         * field keeps the requested size.
         */
        private void processImageURLs(@CheckForNull List<Map<String, Object>> images, @NonNull ImageSize imageSize) {
            // A null or empty list leaves any previously chosen downloadUrl untouched.
            if (images == null || images.isEmpty()) {
                return;
            }

            TreeMap<ImageSize, String> sizeToUrlMap = new TreeMap<ImageSize, String>();
            for (Map<String, Object> image : images) {
                final int w = objectToInt(image.get("width"));
                final int h = objectToInt(image.get("height"));
                final int d = Math.max(w, h);
                ImageSize size = null;
                // Each image is bucketed into the first declared size whose bounding size covers
                // its longer side. If none covers it, it goes to the last declared size. For
                // example, a 400x300 image gives d=400, which lands in a size bounding 512 if that
                // is the first one of at least 400.
                for (ImageSize s : ImageSize.values()) {
                    size = s;
                    if (d <= s.getBoundingSize()) {
                        break;
                    }
                }
                // Two images in the same bucket overwrite each other, so the later URL wins.
                sizeToUrlMap.put(size, (String)image.get("url"));
            }
            // Requests below 128 are treated as SIZE_128 and requests above 2048 as SIZE_2048.
            int boundingSize = imageSize.getBoundingSize();
            if (boundingSize < 128) {
                imageSize = ImageSize.SIZE_128;
            }
            if (imageSize.getBoundingSize() > 2048) {
                imageSize = ImageSize.SIZE_2048;
            }
            // This picks the largest available bucket not above the requested one, using the
            // enum's natural ordering. If every image is larger than requested, there is no entry
            // and downloadUrl becomes null.
            Map.Entry<ImageSize, String> downloadUrlEntry = sizeToUrlMap.floorEntry(imageSize);
            downloadUrl = downloadUrlEntry != null ? downloadUrlEntry.getValue() : null;
        }

        /**
         * Cast a number object retrieved from a JSON dictionary to an int
         * @param in an object of type int or long
         * @return The int value
         */
        private int objectToInt(@NonNull Object in) {
            // JSON numbers can arrive as Integer or Long. A Long is truncated by intValue. Any
            // other type, or a missing key, throws.
            if (Integer.class.isInstance(in)) {
                return (Integer)in;
            } else {
                return ((Long)in).intValue();
            }
        }

        /**
         * Downloads the given URL and transfers the payload to an InputStream.
         * @param photoID the id of the photo being downloaded
         * @param downloadUrl the URL to download, may be null
         * @param trapzEvent the event used to select the download metrics
         * @return InputStream of URL download, or null if there is no URL or no response entity
         */
        @CheckForNull
        private CloudDriveInputStream doDownload(@NonNull ObjectID photoID, @CheckForNull String downloadUrl, TrapzLogger.Event trapzEvent)
                throws TerminalException, TransientException {

            CloudDriveInputStream result = null;
            if (downloadUrl == null) {
                Log.d(TAG, "No download URL for %s", photoID);
            } else {
                // The connectivity check comes before the request, so offline callers get
                // NoNetworkException rather than an IOException.
                final NetworkConnectivity networkManager = GlobalScope.getInstance().createDeviceStateManager().getNetworkManager();
                if (!networkManager.isNetworkConnected()) {
                    throw new NoNetworkException();
                }

                final HttpUriRequest getRequest = new HttpGet(downloadUrl);
                HttpResponse response;
                Log.d(TAG, "Processing %s from Network", photoID);
                HttpEntity entity = null;
                try {
                    Log.d(TAG, "%s: requested", photoID);

                    AggregatedMetricsCollector aggregatedMetricsCollector = GlobalScope.getInstance().createAggregatedMetricsCollector();
                    MetricsEvent dataPointName = METRICS_EVENT_MAP.get(trapzEvent); // emitting an event per image size for finer granularity metrics.
                    aggregatedMetricsCollector.incrementMetricCounter("CloudDriveImageStore", dataPointName, "Count"); // incrementing counter by 1 for number of photos downloaded.
                    AggregatedMetricsTimer aggregatedMetricsTimer = aggregatedMetricsCollector.createTimer("CloudDriveImageStore", dataPointName, "PhotoDownloadTimer");
                    int timerId = aggregatedMetricsTimer.start();
                    // The timer only measures the execute call. Reading the body is not included.
                    response = s3HttpClient.execute(getRequest);
                    aggregatedMetricsTimer.stop(timerId);

                    final StatusLine status = response.getStatusLine();
                    // Taken before the status check, so finally consumes the body on a failure too.
                    entity = response.getEntity();
                    // Any status other than 200 is terminal, including redirects and other 2xx
                    // codes.
                    if (status.getStatusCode() != HttpStatus.SC_OK) {
                        throw new TerminalException(String.format("HTTP Failure with Status Code %d Message: %s", status.getStatusCode(), status.getReasonPhrase()));
                    }
                    if (entity == null) {
                        Log.e(TAG, "Entity was null for Request %s", getRequest);
                    } else {
                        // Buffering copies a non-repeatable body into memory. The stream handed
                        // back therefore does not read from the connection that the finally block
                        // releases.
                        entity = new BufferedHttpEntity(entity);
                        result = new CloudDriveInputStream(entity.getContent(), entity.getContentLength());
                    }
                } catch (final ClientProtocolException error) {
                    throw new TerminalException(error);
                } catch (final IOException error) {
                    throw new TransientException(error);
                } finally {
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (final IOException error) {
                            Log.ex(TAG, "IOException while trying to consume HttpEntity", error);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Downloads the image for the given Photo and stores it in the local cache.
         * If no download URL is known yet, the image URLs are first fetched from Senna.
         *
         * @return Corresponding image file for the given Photo, loaded from the local cache
         * @throws TerminalException if the image could not be downloaded
         */
        @Override
        public File get() throws TerminalException, TransientException {
            // The URL is resolved from Senna only while none is known. Once processImageURLs sets
            // it, a later get() on this operation reuses it without another lookup.
            if (downloadUrl == null) {
                Photo p = sennaClient.getPhoto(photo.getId()).get();
                if (p != null) {
                    // This local shadows the photo field; the field is still used for the id
                    // below.
                    final JsonPhotoAdapter photo = (JsonPhotoAdapter)p;
                    List<Map<String, Object>> images = photo.getImages();

                    if (images != null) {
                        processImageURLs(images);
                    }
                }
            }

            // A null URL or a missing response entity makes doDownload return null. Both end as
            // the same terminal failure here.
            final CloudDriveInputStream inputStream = doDownload(photo.getId(), downloadUrl, TRAPZ_EVENT_MAP.get(imageSize));
            if (inputStream == null) {
                throw new TerminalException("Failed to download file.");
            }
            try {
                return downloadComplete(inputStream);
            } catch (FileNotFoundException e) {
                throw new TerminalException("Failed to download file.");
            }
        }

        /**
         * Writes the stream to the ImageCacheStore and then loads the image from disk.
         *
         * @return the image loaded from the ImageCacheStore
         * @throws FileNotFoundException
         */
        private File downloadComplete(CloudDriveInputStream inputStream) throws FileNotFoundException {
            Log.v(TAG, "Received InputStream from HTTP Request: [%s:%s]", photo.getId(), imageSize);

            // The image must be stored before loading, because the returned file always comes from
            // the cache store, not from the stream.
            localCacheStore.storeImage(photo, imageSize, inputStream);
            return localCacheStore.loadImage(photo, imageSize);
        }

        @Override
        public String toString() {
            return "GetImageOperation [photoId=" + photo.getId() + ", imageSize=" + imageSize + ", downloadUrl=" + downloadUrl + "]";
        }
    }
}
