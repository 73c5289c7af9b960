package com.amazon.photos.display.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.os.SystemClock;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.Metrics;
import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.jpeg.NativeTexture;
import com.amazon.photos.jpeg.NativeTextureFactory;
import com.amazon.photos.local.LocalPhoto;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.ContentManager;
import com.amazon.photos.provider.ErrorCode;
import com.amazon.photos.provider.ImageLoadedCallback;
import com.amazon.photos.provider.ImageSize;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The cache for various textures.
 */
@ParametersAreNonnullByDefault
public class TextureCache {
    private static final int MAX_BITMAP_PROCESS_PER_FRAME = 2;
    private static final long MICRO_CACHE_CAPACITY = 0x01000000L; // 16m texels for the micro cache
    private static final long MEGA_CACHE_CAPACITY = 0x06400000L; // 100m texels for the regular cache
    private static final boolean USE_NATIVE_JPEG = true;
    private static final String TAG = "TextureCache";
    private static final int BITMAP_REQUESTED_FLAG = 0x01;
    private static final int BITMAP_REQUEST_FAILED_FLAG = 0x02;
    private static final int TEXTURE_CREATED_FLAG = 0x04;
    /**
     * 0x180 is 384 entries; evictIfNecessary trims once this count is exceeded.
     */
    private static final int MAX_CACHE_ENTRIES = 0x180;
    private static final int TRIM_CACHE_ENTRIES = 50;
    private static final ImageSize[] IMAGE_SIZES = ImageSize.values();
    private static final int MAX_DECODE_RETRIES = 3;
    /**
     * volatile, so a capacity written from any thread is seen by the next read.
     */
    private static volatile long CACHE_CAPACITY = MEGA_CACHE_CAPACITY;
    /**
     * Preloads stop once more than this many requests in the current frame lack their exact
     * texture.
     */
    private final static int MAX_MISSING_PHOTOS_FOR_PRELOAD = 2;
    private final static TextureCache instance = new TextureCache();

    private final GLHelper glHelper;
    private int frameCompletionCount = 0;
    private int frameRequestCount = 0;
    /**
     * Access order is on (third argument true), so every get moves an entry to the tail and
     * iteration runs from least to most recently used. Both evict methods rely on this to drop the
     * oldest entries first.
     */
    private final LinkedHashMap<CacheKey, CacheEntry> cache;
    /**
     * Per photo id, bit i is set once a result for IMAGE_SIZES[i] has been received. For example,
     * sizes with ordinals 0 and 2 give 0b101 = 5. Bits can outlive their entries;
     * getFallbackCacheEntry clears each bit whose entry it finds missing or unusable.
     */
    private final Map<ObjectID, Integer> cacheMasks;
    /**
     * A thread-safe queue lets callbacks add from any thread while processBitmaps drains it.
     * Polling follows BitmapQEntry.compareTo, which puts the widest results first.
     */
    private final Queue<BitmapQEntry> processBitmapQ;
    /**
     * Running total of storageBytes over all entries, compared against CACHE_CAPACITY.
     */
    private long cacheSize;

    private TextureCache() {
        glHelper = GLHelper.getInstance();

        cache = new LinkedHashMap<>(128, 0.75f, true);
        cacheMasks = new HashMap<>();
        processBitmapQ = new PriorityBlockingQueue<>();
        cacheSize = 0L;

        Log.v(TAG, "Init TextureCache [%s/%s]", cacheSize, CACHE_CAPACITY);
    }

    public static TextureCache getInstance() {
        return instance;
    }

    enum State {
        /**
         * a request to load the bitmap has been given
         */
        BITMAP_REQUESTED,

        /**
         * texture was loaded into the GL driver
         */
        TEXTURE_CREATED
    }

    enum Category {
        CLOUD_BITMAP, // a photo fetched from the cloud
        LOCAL_BITMAP, // a photo from the file system
        GRID_TEXT, // a text page image used on the grid
        FEATURE_TEXT, // a text window image for a feature
        LIST_TEXT, // a string on the page (generally the same as FEATURE_TEXT)
        RESOURCE, // a image-based feature resource
        PORTRAIT_RES, // a portrait mode image based on a resource
        LANDSCAPE_RES // a landscape mode image based on a resource
    }

    /**
     * @see CacheEntry#category
     */
    static final class CacheKey implements Comparable<CacheKey> {
        @NonNull
        final ObjectID id;
        final int assetHash;
        @NonNull
        final Category category;
        @CheckForNull
        final ImageSize size;
        @CheckForNull
        final String text;

        /**
         * Computed once because every field it depends on is final.
         */
        private final int hashCode;

        CacheKey(@NonNull final ObjectID id, @NonNull final Category category, @CheckForNull final String text) {
            this(id, 0, category, null, text);
        }

        CacheKey(@NonNull final ObjectID id, @NonNull final Category category) {
            this(id, 0, category, null, null);
        }

        CacheKey(@NonNull final ObjectID id, final int assetHash, @NonNull final Category category, @CheckForNull final ImageSize size) {
            this(id, assetHash, category, size, null);
        }

        CacheKey(@NonNull final ObjectID id, final int assetHash, @NonNull final Category category, @CheckForNull final ImageSize size, @CheckForNull final String text) {
            this.id = id;
            this.assetHash = assetHash;
            this.category = category;
            this.size = size;
            this.text = text;
            hashCode = calculateHash();
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final CacheKey other = (CacheKey) obj;
            if (assetHash != other.assetHash) {
                return false;
            }
            // Comparing the cached hash is a cheap early reject before the id and text
            // comparisons.
            if (hashCode != other.hashCode) {
                return false;
            }
            if (category != other.category) {
                return false;
            }
            if (!id.equals(other.id)) {
                return false;
            }
            if (size != other.size) {
                return false;
            }
            if (text == null) {
                if (other.text != null) {
                    return false;
                }
            }
            else if (!text.equals(other.text)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        private int calculateHash() {
            final int prime = 31;
            int result = 1;
            result = prime * result + assetHash;
            result = prime * result + category.hashCode();
            result = prime * result + id.hashCode();
            result = prime * result + (size == null ? 0 : size.hashCode());
            result = prime * result + (text != null ? text.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return category.toString() +
                    ':' +
                    id.toString() +
                    ':' +
                    (size == null ? "(none)" : size.toString() + ':' + (text == null ? "(none)" : text));
        }

        @Override
        public int compareTo(@NonNull final CacheKey o) {
            int cmp;

            cmp = category.compareTo(o.category);
            if (cmp != 0) {
                return cmp;
            }

            cmp = id.compareTo(o.id);
            if (cmp != 0) {
                return cmp;
            }

            cmp = assetHash - o.assetHash;
            if (cmp != 0) {
                return cmp;
            }

            if (size == null) {
                if (o.size == null) {
                    cmp = 0;
                }
                else {
                    cmp = -1;
                }
            }
            else {
                cmp = size.compareTo(o.size);
            }
            if (cmp != 0) {
                return cmp;
            }

            if (text == null) {
                if (o.text == null) {
                    cmp = 0;
                }
                else {
                    cmp = -1;
                }
            }
            else {
                cmp = text.compareTo(o.text);
            }
            if (cmp != 0) {
                return cmp;
            }
            return cmp;
        }
    }

    static class BitmapQEntry implements Comparable<BitmapQEntry> {
        @NonNull
        final TextureCache.CacheKey cacheKey;
        @CheckForNull
        final BitmapHelper.TrackedBitmap bitmap;
        final int width;
        final int height;
        @CheckForNull
        final NativeTexture nativeTexture;
        @CheckForNull
        final ErrorCode errorCode;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + cacheKey.hashCode();
            result = prime * result + height;
            result = prime * result + width;
            return result;
        }

        @Override
        public boolean equals(@CheckForNull final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final BitmapQEntry other = (BitmapQEntry) obj;
            if (!cacheKey.equals(other.cacheKey)) {
                return false;
            }
            if (height != other.height) {
                return false;
            }
            if (width != other.width) {
                return false;
            }
            return true;
        }

        /**
         * Width and height of -1 make an error entry sort after every loaded image.
         */
        BitmapQEntry(@NonNull final CacheKey cacheKey, @CheckForNull final ErrorCode errorCode) {
            this.cacheKey = cacheKey;
            this.bitmap = null;
            this.width = -1;
            this.height = -1;
            nativeTexture = null;
            this.errorCode = errorCode;
        }

        BitmapQEntry(@NonNull final CacheKey cacheKey, @CheckForNull final BitmapHelper.TrackedBitmap bitmap, final int width, final int height) {
            this.cacheKey = cacheKey;
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
            nativeTexture = null;
            errorCode = null;
        }

        BitmapQEntry(@NonNull final CacheKey cacheKey, @CheckForNull final NativeTexture nativeTexture, final int width, final int height) {
            this.cacheKey = cacheKey;
            this.bitmap = null;
            this.width = width;
            this.height = height;
            this.nativeTexture = nativeTexture;
            errorCode = null;
        }

        /**
         * @return true if we have a plain old bitmap
         */
        boolean hasBitmap() {
            return bitmap != null;
        }

        /**
         * @return true if we have a native texture
         */
        boolean hasNativeTexture() {
            return nativeTexture != null;
        }

        /**
         * Sorts in descending order of width, then height, so the priority queue hands out the
         * largest images first. Ties fall back to CacheKey order.
         */
        @Override
        public int compareTo(@NonNull final BitmapQEntry o) {
            int cmp;

            cmp = 0;
            if (width < o.width) {
                cmp = 1;
            }
            else if (width == o.width) {
                cmp = 0;
            }
            else {
                cmp = -1;
            }
            if (cmp != 0) {
                return cmp;
            }

            cmp = 0;
            if (height < o.height) {
                cmp = 1;
            }
            else if (height == o.height) {
                cmp = 0;
            }
            else {
                cmp = -1;
            }
            if (cmp != 0) {
                return cmp;
            }

            cmp = cacheKey.compareTo(o.cacheKey);

            return cmp;
        }

        @Override
        public String toString() {
            return String.format("%s@%s[id=%s,width=%d,height=%d", getClass().getName(), Integer.toHexString(hashCode()), cacheKey, width, height);
        }
    }

    static class CacheEntry {
        final TextureCache.CacheKey key;
        @CheckForNull
        NativeTexture nativeTexture;
        Category category;
        int state;
        int width;
        int height;
        int textureWidth;
        int textureHeight;
        int textureId;
        int storageBytes;
        long lastUse;
        int decodeFailCount;
        boolean networkError;
        /**
         * Zero means no texture has been loaded yet. Set only by the first setTextureCreated and
         * kept across reloads.
         */
        long timeFirstTextureLoaded = 0L;

        /**
         * Set by setInvalidateCacheEntry; the lookup paths delete the entry and start over when
         * they see it.
         */
        public boolean invalid = false;

        CacheEntry(final TextureCache.CacheKey id, final Category category) {
            key = id;
            this.category = category;
            state = 0;
            width = 0;
            height = 0;
            lastUse = 0L;
            decodeFailCount = 0;
            networkError = false;
        }

        boolean isTextureCreated() {
            return (state & TEXTURE_CREATED_FLAG) != 0;
        }

        void setTextureCreated() {
            final long now = SystemClock.uptimeMillis();
            setTextureCreated(now);
        }

        void setTextureCreated(long timeTextureLoaded) {
            // A successful upload resets the counter, so MAX_DECODE_RETRIES limits consecutive
            // decode failures.
            decodeFailCount = 0;
            if (timeFirstTextureLoaded == 0L){
                timeFirstTextureLoaded = timeTextureLoaded;
            }
            state |= TEXTURE_CREATED_FLAG;
        }

        long getTimeFirstTextureLoaded(){
            return timeFirstTextureLoaded;
        }

        void clearTextureCreated() {
            state &= ~TEXTURE_CREATED_FLAG;
        }

        boolean isBitmapLoading() {
            return (state & BITMAP_REQUESTED_FLAG) != 0;
        }

        void setBitmapLoading() {
            state |= BITMAP_REQUESTED_FLAG;
        }

        void clearBitmapLoading() {
            state &= ~BITMAP_REQUESTED_FLAG;
        }

        boolean didBitmapRequestFail() {
            return (state & BITMAP_REQUEST_FAILED_FLAG) != 0;
        }

        /**
         * Clears the requested bit and sets the failed bit, so the two flags are never both set by
         * this path.
         */
        void setBitmapRequestFail(final boolean decodeError) {
            if (decodeError) {
                decodeFailCount++;
            }
            int temp = state;
            temp &= ~BITMAP_REQUESTED_FLAG;
            temp |= BITMAP_REQUEST_FAILED_FLAG;
            state = temp;
        }

        void clearBitmapRequestFail() {
            state &= ~BITMAP_REQUEST_FAILED_FLAG;
        }

        boolean hasNativeTexture() {
            return nativeTexture != null;
        }

        /**
         * Native textures are external OES images; bitmap textures are plain 2D.
         */
        int getTarget() {
            return hasNativeTexture() ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL10.GL_TEXTURE_2D;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (category == null ? 0 : category.hashCode());
            result = prime * result + height;
            result = prime * result + (key != null ? key.hashCode() : 0);
            result = prime * result + width;
            return result;
        }

        @Override
        public boolean equals(@CheckForNull final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final CacheEntry other = (CacheEntry) obj;
            if (category != other.category) {
                return false;
            }
            if (height != other.height) {
                return false;
            }
            if (key == null) {
                if (other.key != null) {
                    return false;
                }
            }
            else if (!key.equals(other.key)) {
                return false;
            }
            if (width != other.width) {
                return false;
            }
            return true;
        }
    }

    /**
     * Does no GL work itself. Results go into processBitmapQ for processBitmaps, which holds the
     * GL context, and a render is requested so a frame drains the queue.
     */
    private class TextureCacheCallback<T> implements ImageLoadedCallback<T> {
        @CheckForNull
        private final ImageSize size;

        public TextureCacheCallback(@CheckForNull final ImageSize size) {
            this.size = size;
        }

        @Override
        public void onPhotoLoaded(@NonNull Photo photo, T photoBitmap, int actualWidth, int actualHeight) {
            final Category category;

            if (photo.getDataSource() == DataSource.CLOUD) {
                category = Category.CLOUD_BITMAP;
            }
            else {
                category = Category.LOCAL_BITMAP;
            }

            // The key takes the smaller of the requested size and the size the returned dimensions
            // map to, so a smaller result is filed under its own size rather than the requested
            // one.
            final ImageSize returnedImageSize = ImageSize.determinePhotoSizeForDisplay(actualWidth, actualHeight);
            final CacheKey cacheKey = new CacheKey(photo.getId(), photo.getAssetHash(), category, returnedImageSize.compareTo(size) < 0 ? returnedImageSize : size);
            updateCacheEntry(cacheKey, actualWidth, actualHeight, photoBitmap);
        }

        private void updateCacheEntry(final CacheKey cacheKey, final int width, final int height, @CheckForNull final T bitmap) {
            // A payload of neither type queues nothing, but a render is still requested.
            if (bitmap instanceof BitmapHelper.TrackedBitmap) {
                processBitmapQ.add(new BitmapQEntry(cacheKey, (BitmapHelper.TrackedBitmap) bitmap, width, height));
            }
            else if (bitmap instanceof NativeTexture) {
                processBitmapQ.add(new BitmapQEntry(cacheKey, (NativeTexture) bitmap, width, height));
            }
            getStateManager().requestRender();
        }

        private void updateCacheEntry(final CacheKey cacheKey, final ErrorCode errorCode) {
            processBitmapQ.add(new BitmapQEntry(cacheKey, errorCode));
            getStateManager().requestRender();
        }

        @Override
        public void onPhotoLoadFailure(@NonNull final Photo photo, ErrorCode errorCode) {
            Log.d(TAG, "Photo (%s) loading failed with errorcode %s", photo.getId(), errorCode);
            final Category category = (photo instanceof LocalPhoto ? Category.LOCAL_BITMAP : Category.CLOUD_BITMAP);
            updateCacheEntry(new CacheKey(photo.getId(), photo.getAssetHash(), category, size), errorCode);

        }
    }

    /**
     * When photo.getWidth() is 0 the requested dimensions are used unchanged. Otherwise they are
     * clamped to the photo's own size, so a 640 x 480 photo asked for at 1024 x 768 is keyed by
     * the size for 640 x 480.
     */
    static CacheKey keyForPhoto(@NonNull final Photo photo, final int width, final int height) {
        final TextureCache.Category category = (photo.getDataSource() == DataSource.LOCAL ? Category.LOCAL_BITMAP : Category.CLOUD_BITMAP);
        final boolean isPortrait = photo.getWidth() == 0 ? true : false;
        final int imageWidth = isPortrait ? width : Math.min(width, photo.getWidth());
        final int imageHeight = isPortrait ? height : Math.min(height, photo.getHeight());
        final ImageSize imageSize = ImageSize.determinePhotoSizeForDisplay(imageWidth, imageHeight);
        return new TextureCache.CacheKey(photo.getId(), photo.getAssetHash(), category, imageSize);
    }

    static CacheKey keyForResource(final int resourceId) {
        // Resources use ObjectID(0L, resourceId) with no size, so they never set mask bits or
        // serve as fallbacks.
        final ObjectID id = new ObjectID(0L, resourceId);
        return new CacheKey(id, Category.RESOURCE);
    }

    /**
     * containsKey does not change access order, unlike getCacheEntry.
     */
    boolean isCached(@NonNull final GL10 gl, @NonNull final TextureCache.CacheKey cacheKey) {
        return cache.containsKey(cacheKey);
    }

    /**
     * Gets a cache entry (texture?) based on width and height
     * @param gl OpenGL
     * @param cacheKey key to seek the texture from the cache
     * @param photo
     * @param width
     * @param height
     * @param fallbackOK OK to substitute another texture when the desired one is not available
     * @return the cache entry for the given photo, requesting it if necessary
     */
    // NOT THREAD SAFE!
    @CheckForNull
    CacheEntry getTexture(@NonNull final GL10 gl, @NonNull final CacheKey cacheKey, @NonNull final Photo photo, final int width, final int height, final boolean fallbackOK) {
        // Request and completion counts cover one frame and are cleared by resetFrameMetrics.
        ++frameRequestCount;

        CacheEntry entry = getCacheEntry(gl, cacheKey);
        entry = requestImageForCacheEntry(gl, cacheKey, entry, photo, width, height);

        // While the wanted texture is missing or offline, the same photo at another uploaded size
        // stands in. The wanted entry takes the fallback's first-load time, and setTextureCreated
        // keeps a nonzero time, so the real texture reports that earlier time when it lands.
        if (entry.networkError || !entry.isTextureCreated()) {
            final CacheEntry fallbackEntry = getFallbackCacheEntry(gl, photo, cacheKey.category, cacheKey.size);
            if (fallbackEntry != null) {
                // A fallback counts as complete only when the caller accepts one, which feeds the
                // preload gate in getPrimeTexture.
                if (fallbackOK) {
                    ++frameCompletionCount;
                }
                entry.timeFirstTextureLoaded = fallbackEntry.timeFirstTextureLoaded;
                entry = fallbackEntry;
            }
        }
        else {
            ++frameCompletionCount;
        }
        return entry;
    }

    /**
     * Requests an image primarily used for priming images.
     * We don't return the cacheEntry because it can be on the next frame and we don't want to retain a reference beyond the frame.
     */
    @CheckForNull
    void getPrimeTexture(@NonNull final GL10 gl, @NonNull final CacheKey cacheKey, @NonNull final Photo photo, final int width, final int height) {
        // Priming runs only while at most MAX_MISSING_PHOTOS_FOR_PRELOAD requests this frame went
        // without their exact texture.
        if (frameRequestCount - frameCompletionCount <= MAX_MISSING_PHOTOS_FOR_PRELOAD) {
            final CacheEntry entry = getCacheEntry(gl, cacheKey);
            requestImageForCacheEntry(gl, cacheKey, entry, photo, width, height);
        }
    }

    /**
     * Requests an image
     * @param gl
     * @param cacheKey
     * @param entry the current cacheEntry that is resident in the cache
     * @param photo
     * @param width
     * @param height
     * @return cacheEntry with potentially new values inserted
     */
    private CacheEntry requestImageForCacheEntry(@NonNull final GL10 gl, @NonNull final CacheKey cacheKey, CacheEntry entry, final Photo photo, final int width, final int height) {

        // Decides whether to request a load. An invalid entry is deleted and rebuilt, a missing
        // one is inserted and requested, and a networkError entry is retried once connected. A
        // failed request is retried; an entry that is loading or already has a texture is left
        // alone.
        boolean request = false;

        if (entry != null && entry.invalid) {
            deleteCacheEntry(gl, entry);
            entry = null;
        }

        if (entry == null) {
            // didn't find, insert an empty and request the bitmap
            // Note insert then request vs request then insert to compress state transitions
            entry = insertCacheEntry(gl, cacheKey);
            request = true;
        }
        else if (entry.networkError) {
            final boolean connected = GlobalScope.getInstance().createDeviceStateManager().getNetworkManager().isNetworkConnected();
            if (connected) {
                entry.networkError = false;
                requestImage(gl, entry, photo, width, height);
            }
            // While still untextured, the no-network placeholder entry is returned in place of
            // this one.
            if (!entry.isTextureCreated()) {
                entry = getTexture(gl, R.drawable.no_network_image, Integer.MAX_VALUE, Integer.MAX_VALUE);
                entry.networkError = true;
            }
        }
        // the last request failed, request it again
        else if (entry.didBitmapRequestFail()) {
            request = true;
        }

        if (request) {
            requestImage(gl, entry, photo, width, height);
        }
        return entry;
    }

    private int getPhotoTextureMask(GL10 gl, final ObjectID photoId) {
        final Integer mask = cacheMasks.get(photoId);
        return mask == null ? 0 : mask;
    }

    /**
     * Looks for the closest bigger or smaller bitmap for a photo in the cache
     * @param gl OpenGL context
     * @param photo the photo we are looking for
     * @param size photo size we want
     * @return cache entry for this photo with a size as close to the desired size as possible (or null)
     */
    @CheckForNull
    private CacheEntry getFallbackCacheEntry(@NonNull final GL10 gl, @NonNull final Photo photo, final Category category, final ImageSize size) {
        // Search order goes upward from the size above the one wanted, then downward from the size
        // below it; the wanted size itself is never checked. With five sizes and ordinal 2 wanted,
        // it checks 3, 4, then 1, 0.
        int textureMask = getPhotoTextureMask(gl, photo.getId());
        if (textureMask != 0) {
            // if we have a mapping to the cache, then the texture is cached and dispatch it
            // look at the bigger sizes first, then walk down through the smaller ones
            int direction = 1;
            final int startPos = size.ordinal();
            for (int i = startPos + 1; i >= 0; i += direction) {
                if (i >= IMAGE_SIZES.length) {
                    i = startPos - 1;
                    direction = -1;
                }
                if (((textureMask >> i) & 0x01) != 0) {
                    final CacheEntry entry = getCacheEntry(gl, new CacheKey(photo.getId(), photo.getAssetHash(), category, IMAGE_SIZES[i]));
                    if (entry != null && !entry.networkError && entry.isTextureCreated()) {
                        return entry;
                    }
                    // dropping it since entry was null, disposed and recreated or a network error
                    textureMask &= ~(0x01 << i);
                    if (textureMask != 0) {
                        cacheMasks.put(photo.getId(), textureMask);
                    }
                    else {
                        cacheMasks.remove(photo.getId());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Schedules a request to load the appropriate bitmap encapsulated by an entry
     */
    private void requestImage(@NonNull final GL10 gl, @NonNull final CacheEntry entry, @NonNull final Photo photo, final int desiredWidth, final int desiredHeight) {
        final ContentManager contentManager = getContentManager();
        entry.clearBitmapRequestFail();
        entry.setBitmapLoading();

        int size = desiredWidth * desiredHeight;
        evictIfNecessary(gl, size, entry);

        // After MAX_DECODE_RETRIES decode failures, broken_image is loaded into this entry
        // synchronously instead of asking for the photo again.
        if (entry.decodeFailCount < MAX_DECODE_RETRIES) {
            // the callback injects the loaded image into the queue processed by the GL thread
            contentManager.loadImageTexture(photo, ContentManager.Priority.NORMAL, desiredWidth, desiredHeight, new TextureCacheCallback<>(entry.key.size), false);
        }
        else {
            try {
                loadResource(gl, R.drawable.broken_image, desiredWidth, desiredHeight, entry);
            }
            catch (BitmapHelper.TrackedBitmapOutOfMemory e) {
                // the metrics have been posted - ignore and press on
            }
        }
    }

    /**
     * Uploads at most MAX_BITMAP_PROCESS_PER_FRAME queued results per call and stops once about 3
     * ms have passed. Returns true if anything was uploaded or entries remain queued.
     */
    public boolean processBitmaps(@NonNull final GL10 gl) {
        final long now = SystemClock.uptimeMillis();
        int i = 0;
        // limit how many we process per frame to two, but don't run over time if we are making good progress
        while (i < MAX_BITMAP_PROCESS_PER_FRAME && SystemClock.uptimeMillis() - now <= 3) {
            final BitmapQEntry qEntry = processBitmapQ.poll();
            BitmapHelper.TrackedBitmap bitmap = null;
            if (qEntry == null) {
                break;
            }

            final int bitmapWidth = qEntry.width;
            final int bitmapHeight = qEntry.height;
            CacheEntry entry = getCacheEntry(gl, qEntry.cacheKey);

            if (entry == null) {
                // A bitmap could be returned from a request from earlier (like the request was initiated in onResume() and finally returns after the GL context has been re-made)
                // We insert the item in the cache
                entry = insertCacheEntry(gl, qEntry.cacheKey);
            }

            // An error marks the entry failed, and the next lookup requests it again. Only
            // BITMAP_DECODING_ERROR raises decodeFailCount, and NO_INTERNET_CONNECTIVITY also sets
            // networkError for the placeholder path.
            if (qEntry.errorCode != null) {
                if (qEntry.errorCode == ErrorCode.NO_INTERNET_CONNECTIVITY) {
                    // no internet connectivity
                    entry.networkError = true;
                }
                entry.setBitmapRequestFail(qEntry.errorCode == ErrorCode.BITMAP_DECODING_ERROR);
                // Errors and dropped results skip the increment, so they do not use up the
                // per-frame budget of MAX_BITMAP_PROCESS_PER_FRAME uploads.
                continue;
            }

            // The mask bit is set before the drop check below, so a size stays marked even when
            // its payload is discarded.
            if (entry.key.size != null) {
                final int newFlags = getPhotoTextureMask(gl, qEntry.cacheKey.id) | (0x01 << entry.key.size.ordinal());
                cacheMasks.put(qEntry.cacheKey.id, newFlags);
            }
            // if we already have a fullsize bitmap and get another request drop it on the floor
            // if we made a request and the request failed (bad jpeg, too big to fit in texture), don't process and eat the memory
            if ((entry.height >= bitmapHeight && entry.width >= bitmapWidth) || entry.didBitmapRequestFail()) {
                if (qEntry.hasBitmap()) {
                    qEntry.bitmap.recycle();
                }
                else if (qEntry.hasNativeTexture()) {
                    qEntry.nativeTexture.destroy();
                }
                continue;
            }

            // On an upgrade, the old texture is freed and its bytes subtracted before the new size
            // is added, so cacheSize counts the entry once.
            final boolean isUpgrade = entry.isTextureCreated();
            if (isUpgrade) {
                // have a texture loaded already - delete the texture so we can reload
                // it after we adjust the cacheSize
                entry.clearTextureCreated();
                if (entry.hasNativeTexture()) {
                    entry.nativeTexture.destroy(gl);
                    entry.nativeTexture = null;
                }
                else {
                    gl.glDeleteTextures(1, new int[] { entry.textureId }, 0);
                }
                cacheSize -= entry.storageBytes;
            }

            if (qEntry.hasBitmap()) {
                bitmap = qEntry.bitmap;
                // Storage is 4 bytes per texel of the rounded texture. If roundPower2 gives 1024 x
                // 1024, that is 4,194,304 bytes.
                entry.textureWidth = glHelper.roundPower2(bitmapWidth);
                entry.textureHeight = glHelper.roundPower2(bitmapHeight);
                int storageBytes = entry.textureWidth * 4 * entry.textureHeight;
                // Evict before adding this entry's bytes, excluding the entry so it cannot evict
                // itself.
                evictIfNecessary(gl, storageBytes, entry);
                entry.storageBytes = storageBytes;
                cacheSize += entry.storageBytes;

                final int[] textures = new int[1];
                gl.glGenTextures(1, textures, 0);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

                entry.textureId = textures[0];

                // Parameters are set while the new texture is bound. The minification filter
                // samples mipmaps, which bindBitmapToTexture asks the driver to generate.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                gl.glColor4f(1f, 1f, 1f, 1f);

                // Set before bindBitmapToTexture, which sizes the texture from entry.width and
                // entry.height.
                entry.width = bitmapWidth;
                entry.height = bitmapHeight;

                bindBitmapToTexture(gl, entry, bitmap);
                logLoadComplete(entry);
            }
            else if (qEntry.hasNativeTexture()) {
                NativeTexture jpegTexture = qEntry.nativeTexture;
                // A native texture arrives with its own id and sizes. The entry takes it over and
                // destroys it on upgrade, eviction, deletion or invalidate.
                jpegTexture.bindEGLImageToTexture(gl);

                entry.textureWidth = jpegTexture.getTextureWidth();
                entry.textureHeight = jpegTexture.getTextureHeight();
                entry.width = jpegTexture.getWidth();
                entry.height = jpegTexture.getHeight();
                entry.textureId = jpegTexture.getTextureId();
                entry.nativeTexture = jpegTexture;
                int storageBytes = entry.nativeTexture.getStorageBytes();
                evictIfNecessary(gl, storageBytes, entry);
                entry.storageBytes = storageBytes;
                cacheSize += entry.storageBytes;
                entry.setTextureCreated();
                logLoadComplete(entry);
            }
            else {
                throw new IllegalStateException("Queue entry neither tracked nor native bitmap");
            }

            ++i;
        }

        return i > 0 || !processBitmapQ.isEmpty();
    }

    /**
     * Needs a GL11 for GL_GENERATE_MIPMAP, and the target texture must already be bound to
     * GL_TEXTURE_2D. The bitmap is recycled after the upload, so callers must not use it
     * afterwards.
     */
    private void bindBitmapToTexture(@NonNull final GL10 gl, @NonNull final CacheEntry entry, @NonNull final BitmapHelper.TrackedBitmap trackedBitmap) {
        if (!(gl instanceof GL11)) {
            Log.e(TAG, "Passed an incorrect gl object");
            throw new RuntimeException("Passed an incorrect gl object");
        }

        int texWidth = glHelper.roundPower2(entry.width);
        int texHeight = glHelper.roundPower2(entry.height);

        // let the driver generate the mipmaps
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_TRUE);

        // allocate a power of two texture and copy the bitmap into its top-left corner
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(trackedBitmap.getBitmap()), texWidth, texHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

        // Only the top-left width x height region gets pixels; the rest of the texture, allocated
        // with null data, is left undefined.
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, trackedBitmap.getBitmap());

        entry.setTextureCreated();

        trackedBitmap.recycle();
    }

    /**
     * Lookup only: it never requests a load. An invalid entry is deleted and null is returned.
     */
    @CheckForNull
    public CacheEntry getTexture(@NonNull final GL10 gl, final CacheKey cacheKey) {
        CacheEntry result = getCacheEntry(gl, cacheKey);
        if (result != null && result.invalid) {
            deleteCacheEntry(gl, result);
            result = null;
        }
        return result;
    }

    /**
     * Registers a texture created elsewhere; the cache then deletes textureId on eviction. For an
     * invalid entry the first-load time carries over to the new one. An existing valid entry is
     * left unchanged.
     */
    void insertTexture(@NonNull final GL10 gl, @NonNull final CacheKey cacheKey, int bitmapWidth, int bitmapHeight, int textureW, int textureH, int storageBytes, int textureId) {
        CacheEntry entry = getCacheEntry(gl, cacheKey);

        long timeFirstTextureLoaded;
        if (entry != null && entry.invalid) {
            timeFirstTextureLoaded = entry.getTimeFirstTextureLoaded();
            deleteCacheEntry(gl, entry);
            entry = null;
        }
        else {
            timeFirstTextureLoaded = SystemClock.uptimeMillis();
        }

        if (entry == null) {
            entry = insertCacheEntry(gl, cacheKey);
            entry.width = bitmapWidth;
            entry.height = bitmapHeight;
            entry.textureWidth = textureW;
            entry.textureHeight = textureH;
            entry.storageBytes = storageBytes;
            entry.textureId = textureId;
            entry.setTextureCreated(timeFirstTextureLoaded);
            cacheSize += entry.storageBytes;
        }
    }

    /**
     * Resources are decoded and uploaded synchronously on first lookup.
     */
    @CheckForNull
    CacheEntry getTexture(@NonNull final GL10 gl, final int resourceId, final int width, final int height) {
        final CacheKey cacheKey = keyForResource(resourceId);
        return getTexture(gl, cacheKey, resourceId, width, height);
    }

    /**
     * Gets a cache entry (texture?) based on width and height
     * @param gl OpenGL
     * @param cacheKey cache key
     * @param resourceId
     * @param width
     * @param height
     * @return the cache entry for the given resource id, loading it if necessary
     */
    // NOT THREAD SAFE!
    @CheckForNull
    CacheEntry getTexture(@NonNull final GL10 gl, final CacheKey cacheKey, final int resourceId, final int width, final int height) {
        CacheEntry entry = getCacheEntry(gl, cacheKey);

        if (entry != null && entry.invalid) {
            deleteCacheEntry(gl, entry);
            entry = null;
        }

        if (entry == null) {
            entry = insertCacheEntry(gl, cacheKey);
            try{
                loadResource(gl, resourceId, width, height, entry);
            } catch (final BitmapHelper.TrackedBitmapOutOfMemory e){
                // the metrics have been posted, nothing to do about this
            }
        }
        return entry;
    }

    /**
     * Loads the resource without synchronization around edits to cacheSize
     * @param gl
     * @param resourceId
     * @param width
     * @param height
     * @param entry
     */
    private void loadResource(@NonNull final GL10 gl, final int resourceId, final int width, final int height, final CacheEntry entry) throws BitmapHelper.TrackedBitmapOutOfMemory{
        final BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
        final BitmapHelper.TrackedBitmap bitmap = bitmapHelper.decodeBitmapResource(resourceId, width, height);
        final int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        entry.width = bitmap.getWidth();
        entry.height = bitmap.getHeight();
        bindBitmapToTexture(gl, entry, bitmap);
        // Storage follows the rounded texture. If a 300 x 200 resource rounds to 512 x 256, that
        // is 524,288 bytes.
        entry.textureWidth = glHelper.roundPower2(entry.width);
        entry.textureHeight = glHelper.roundPower2(entry.height);
        entry.storageBytes = entry.textureWidth * entry.textureHeight * 4; // four bytes per texel for GL_RGBA and GL_UNSIGNED_BYTE
        entry.textureId = textures[0];
        entry.setTextureCreated();
        cacheSize += entry.storageBytes;
    }

    /**
     * Uses get, so each lookup through here counts as a use and moves the entry toward the end of
     * eviction order.
     */
    @CheckForNull
    private CacheEntry getCacheEntry(@NonNull final GL10 gl, @NonNull final TextureCache.CacheKey cacheKey) {
        return cache.get(cacheKey);
    }

    private void logLoadComplete(@NonNull final CacheEntry entry) {
        // bpp is storage bytes per texel; bitmap textures give 4.
        Log.v(TAG, "Completed %s, size=%s, w=%s, h=%s, bpp=%s [%s/%s]", entry.key, entry.storageBytes, entry.textureWidth, entry.textureHeight, entry.storageBytes
                / (entry.textureWidth * entry.textureHeight), cacheSize, CACHE_CAPACITY);
    }

    /**
     * Debugging helper that dumps the given cache entries to the log.
     * 
     * @param entries
     */
    @SuppressWarnings("unused")
    private void logEntries(@NonNull final List<CacheEntry> entries) {
        Log.d(TAG, "========== Logging %s entries ==========", entries.size());
        for (final TextureCache.CacheEntry entry : entries) {
            Log.d(TAG, "k:%s,w:%d,h:%d,tw:%d,th:%d,s:0x%04x,lu:%d", entry.key == null ? "(null)" : entry.key, entry.width, entry.height, entry.textureWidth, entry.textureHeight, entry.state,
                    entry.lastUse);
        }
        Log.d(TAG, "========== done ==========");
    }

    /**
     * put would replace an existing entry without freeing its texture. Every caller inserts only
     * after finding no entry, or after deleting an invalid one.
     */
    private CacheEntry insertCacheEntry(@NonNull final GL10 gl, @NonNull final CacheKey cacheKey) {
        final CacheEntry entry = new CacheEntry(cacheKey, cacheKey.category);
        cache.put(cacheKey, entry);
        return entry;
    }

    /**
     * Evicts down to TRIM_CACHE_ENTRIES entries, oldest first.
     */
    public void trimMemoryUsage(@NonNull final GL10 gl) {
        evict(gl, TRIM_CACHE_ENTRIES, null);
    }

    /**
     * Don't get to lazy on these evictions - as timebudgets approach, things can start to go sideways
     * @param gl OpenGL context
     * @param storagePixels pixel space footprint used by the incoming texture
     * @param excludedEntry a cache entry to not evict - typically the entry that we are finishing allocating
     * space for
     */
    private void evictIfNecessary(@NonNull final GL10 gl, final int storagePixels, final CacheEntry excludedEntry) {
        // Two separate limits are applied: total storage first, then the number of entries.
        if (storagePixels + cacheSize > CACHE_CAPACITY) {
            //Log acceptable because we only hit this case when something is displaying so many photos that it fills the entire cache.
            Log.i(TAG, "Cache capacity exceeded: %s", cacheSize);
            // With maxEvicts unbounded, least recently used entries are removed until more than
            // storagePixels has been reclaimed.
            evict(gl, storagePixels, Integer.MAX_VALUE, excludedEntry);
        }
        if (cache.size() > MAX_CACHE_ENTRIES) {
            // trim down to 80% of the entry limit
            evict(gl, 307, excludedEntry);
        }
    }

    /**
     * Only in debug builds, cacheSize is recomputed from the entries and overwritten, and any
     * drift from the running total is logged.
     */
    private void evictAccounting(@NonNull final GL10 gl) {
        if (Log.isDebug) {
            long storageMeasured = 0L;
            final Collection<CacheEntry> entries = cache.values();
            for (final CacheEntry entry : entries) {
                storageMeasured += entry.storageBytes;
            }
            if (cacheSize != storageMeasured) {
                Log.w(TAG, "cacheSize mismatch deltaUpdate %s != computed %s", cacheSize, storageMeasured);
            }
            cacheSize = storageMeasured;
        }
    }

    /**
     * Removes a texture from the cache and returns the number of bytes reclaimed
     * @param gl OpenGL context
     * @param iterator the iterator that you will see this entry removed with - the caller must already have called next()
     * @param entry the entry to remove
     * @return the number of bytes reclaimed by this operation
     */
    private int removeEntry(@NonNull final GL10 gl, final Iterator<CacheEntry> iterator, final CacheEntry entry) {
        Integer textureMask = cacheMasks.get(entry.key.id);
        if (textureMask != null && entry.key.size != null) {
            textureMask &= ~(0x01 << entry.key.size.ordinal());
            if (textureMask != 0) {
                cacheMasks.put(entry.key.id, textureMask);
            }
            else {
                cacheMasks.remove(entry.key.id);
            }
        }

        if (entry.hasNativeTexture()) {
            entry.nativeTexture.destroy(gl);
        }
        else {
            gl.glDeleteTextures(1, new int[] { entry.textureId }, 0);
        }
        cacheSize -= entry.storageBytes;

        iterator.remove();

        return entry.storageBytes;
    }

    /**
     * Evicts most of the cache.
     * This is called from trimMemoryUsage so try to be gentle here and relinquish control as quickly as possible.
     * @param gl openGL context
     * @param count the number of entries to keep
     */
    private void evict(@NonNull final GL10 gl, final int count, final CacheEntry excludedEntry) {
        long storageReclaimed = 0;
        evictAccounting(gl);
        int texturesRemoved = 0;
        final Iterator<CacheEntry> it = cache.values().iterator();
        while (it.hasNext()) {
            final CacheEntry entry = it.next();
            if (entry != excludedEntry) {
                storageReclaimed += removeEntry(gl, it, entry);
                ++texturesRemoved;
                if (cache.size() <= count) {
                    break;
                }
            }
        }
        getMetrics().cacheEvictionRate(storageReclaimed);
    }

    /**
     * Evicts entries in the cache until we have space for the indicated storage
     * @param gl
     * @param storagePixels
     * @param maxEvicts
     * @param excludedEntry
     * @return true if more than the needed storage was reclaimed
     */
    private boolean evict(@NonNull final GL10 gl, long storagePixels, int maxEvicts, final CacheEntry excludedEntry) {
        long storageReclaimed = 0;
        evictAccounting(gl);
        int texturesRemoved = 0;
        final Iterator<CacheEntry> it = cache.values().iterator();
        while (it.hasNext()) {
            final CacheEntry entry = it.next();
            if (entry != excludedEntry) {
                storageReclaimed += removeEntry(gl, it, entry);
                ++texturesRemoved;
                if (storageReclaimed > storagePixels || texturesRemoved > maxEvicts) {
                    break;
                }
            }
        }
        getMetrics().cacheEvictionRate(storageReclaimed);
        return storageReclaimed > storagePixels;
    }

    // note that here we have no check for GL thread
    void setInvalidateCacheEntry(CacheKey cacheKey){
        CacheEntry entry = cache.get(cacheKey);
        if (entry != null){
            entry.invalid = true;
        }
    }

    /**
     * Does not touch cacheMasks; any stale bit is pruned later by getFallbackCacheEntry.
     */
    private void deleteCacheEntry(@NonNull final GL10 gl, @NonNull CacheEntry e) {

        cache.remove(e.key);

        if (e.hasNativeTexture()) {
            e.nativeTexture.destroy(gl);
        }
        else {
            gl.glDeleteTextures(1, new int[] { e.textureId }, 0);
        }

        cacheSize -= e.storageBytes;
    }

    /**
     * Frees every texture and resets cacheSize, then drains the queue, releasing bitmaps and
     * native textures that were never uploaded. cacheMasks keeps its bits.
     */
    public void invalidate(@NonNull final GL10 gl) {
        Log.d(TAG, "Invalidating cache,  will reclaim %s bytes", getCacheSize());
        for (final Iterator<CacheEntry> i = cache.values().iterator(); i.hasNext();) {
            final CacheEntry entry = i.next();
            i.remove();
            if (entry.hasNativeTexture()) {
                entry.nativeTexture.destroy(gl);
            }
            else {
                gl.glDeleteTextures(1, new int[] { entry.textureId }, 0);
            }
        }
        cacheSize = 0L;
        for (;;) {
            final BitmapQEntry entry = processBitmapQ.poll();
            if (entry == null) {
                break;
            }
            if (entry.hasBitmap() && !entry.bitmap.isRecycled()) {
                entry.bitmap.recycle();
            }
            if (entry.hasNativeTexture()) {
                entry.nativeTexture.destroy();
            }
        }
    }

    public static void setCacheCapacity(boolean isMicro) {
        CACHE_CAPACITY = isMicro ? MICRO_CACHE_CAPACITY : MEGA_CACHE_CAPACITY;
        // The capacity counts 4-byte texels. 16M texels give 64 MB, and 0x06400000 (104,857,600
        // texels) gives 400 MB.
        Log.i(TAG, "Set cache capacity to %s MB", (CACHE_CAPACITY * 4) / 1024 / 1024);
    }

    public static boolean isCacheMicro() {
        return CACHE_CAPACITY == MICRO_CACHE_CAPACITY;
    }

    public void resetFrameMetrics() {
        frameRequestCount = 0;
        frameCompletionCount = 0;
    }

    public int getFrameCompletionCount() {
        return frameCompletionCount;
    }

    public int getFrameRequestCount() {
        return frameRequestCount;
    }

    /**
     * Above 70% of capacity, trims toward 70%. For example, with a capacity of 100M and a
     * cacheSize of 80M, storageNeeded is 10M, limited to at most 4 entries.
     */
    public boolean preEvict(GL10 gl) {
        boolean evicted = false;
        if (cacheSize > (CACHE_CAPACITY * 7) / 10) {
            final long storageNeeded = cacheSize - (CACHE_CAPACITY * 7) / 10;
            evicted = evict(gl, storageNeeded, 3, null);
        }
        return evicted;
    }

    // getStateManager - used for request render
    StateManager getStateManager() {
        return GlobalScope.getInstance().createStateManager();
    }

    // getContentManager - for requesting bitmaps
    ContentManager getContentManager() {
        return GlobalScope.getInstance().createContentManager();
    }

    // getMetrics - for channeling eviction metrics
    Metrics getMetrics() {
        return GlobalScope.getInstance().createMetrics();
    }

    /**
     * Writes the static field, so it changes the capacity for every instance, including ones made
     * by newInstance.
     */
    void setCacheCapacity(long newCacheCapacity) {
        TextureCache.CACHE_CAPACITY = newCacheCapacity;
    }

    long getCacheCapacity() {
        return CACHE_CAPACITY;
    }

    void setCacheSize(long newCacheSize) {
        this.cacheSize = newCacheSize;
    }

    long getCacheSize() {
        return cacheSize;
    }

    boolean isFormatSupportedByNativeTextureFactory(final Photo photo) {
        return NativeTextureFactory.isFormatSupported(photo);
    }

    static TextureCache newInstance() {
        return new TextureCache();
    }
}
