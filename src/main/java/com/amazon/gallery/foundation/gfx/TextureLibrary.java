/*
 * Holds decoded textures for each image and answers texture requests through one process-wide
 * instance. Each image key maps to a TextureLibraryEntry that lists its decoded sizes, and alias
 * keys share a single entry. The same textures are also held in a TextureLruCache; each removal it
 * reports calls onTextureEvicted, which drops the texture from its entry and destroys it. A
 * request is first answered from the best cached size, and a decode job goes to the
 * TextureAsyncRunner only when no exact fit exists. The runner starts and stops with the shared GL
 * context, and memory trims run on a GL thread made by that context's factory.
 */
package com.amazon.gallery.foundation.gfx;

import com.amazon.gallery.foundation.debug.TextureCallbackDebugInfo;
import com.amazon.gallery.foundation.debug.TextureCallbackDebugger;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.utils.collections.ForcedEvictCapacityPolicy;
import com.amazon.gallery.foundation.utils.log.GLogger;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class TextureLibrary implements EGLContextPreservingFactory.SharedContextListener {
    private static final String TAG = TextureLibrary.class.getName();
    private static TextureLibrary instance = null;
    /**
     * After duplicateEntryKey, several keys can map to the same entry; the map is read and written
     * under this object's lock.
     */
    private final Map<Object, TextureLibraryEntry> entries;
    private GLThreadFactory glThreadFactory;
    /**
     * Created together with the library, but started only when a shared GL context appears.
     */
    private TextureAsyncRunner jobRunner = new TextureAsyncRunner();
    private final TextureLruCache lruCache;

    public enum TrimLevel {
        ALL,
        HALF
    }

    private TextureLibrary(int cacheSize) {
        this.entries = new HashMap(cacheSize * 2);
        this.lruCache = new TextureLruCache(this, cacheSize);
    }

    public static synchronized TextureLibrary getInstance() {
        TextureLibrary textureLibrary;
        synchronized (TextureLibrary.class) {
            if (instance == null) {
                // 295 is the default count passed to the cache's texture-count limit.
                instance = new TextureLibrary(295);
            }
            textureLibrary = instance;
        }
        return textureLibrary;
    }

    public static void setCacheSize(int numTextures) {
        // Replaces the shared instance with a new, empty one outside getInstance's lock; anyone
        // holding the old instance keeps it, along with its own runner and cache.
        instance = new TextureLibrary(numTextures);
    }

    public final TextureAsyncRunner getJobRunner() {
        return this.jobRunner;
    }

    /**
     * Makes newKey an alias of the entry stored under oldKey, so both keys find the same textures
     * and eviction removes both; returns false when oldKey has no entry.
     */
    public final synchronized boolean duplicateEntryKey(Object oldKey, Object newKey) {
        boolean result;
        TextureLibraryEntry textureLibraryEntry = this.entries.get(oldKey);
        if (textureLibraryEntry != null) {
            textureLibraryEntry.addKey(newKey);
            this.entries.put(newKey, textureLibraryEntry);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Creates and registers an entry on first use, so it never returns null.
     */
    private synchronized TextureLibraryEntry getTextureLibraryEntry(Object key) {
        TextureLibraryEntry result;
        result = this.entries.get(key);
        if (result == null) {
            result = new TextureLibraryEntry(key);
            this.entries.put(key, result);
        }
        return result;
    }

    /**
     * Callers get onTextureReady at once with the best cached size, which may be non-final, and a
     * decode is queued only when no final match exists, so a callback can fire twice. Here the
     * preload flag comes from the runner's networkRequests.
     */
    public final void requestTexture(TextureSource source, TextureResource resource, int width, int height, TextureJobPriorityInterface priority, Set<TextureReadyCallback> callbacks) {
        if (validateTextureRequest(source, resource, width, height, callbacks)) {
            TextureCallbackDebugger.notifyListeners(callbacks, TextureCallbackDebugInfo.LOAD_TEXTURE_REQUEST_SENT);
            TextureLibraryEntry entry = getTextureLibraryEntry(resource.getTextureKey());
            if (entry != null && !findCachedTextureAndCallback(entry, width, height, callbacks)) {
                this.jobRunner.addJob(source, resource, this, width, height, priority, callbacks);
            }
        }
    }

    private void requestTexture(TextureSource source, TextureResource resource, int width, int height, TextureJobPriorityInterface priority, Set<TextureReadyCallback> callbacks, boolean preload) {
        if (validateTextureRequest(source, resource, width, height, callbacks)) {
            TextureCallbackDebugger.notifyListeners(callbacks, TextureCallbackDebugInfo.LOAD_TEXTURE_REQUEST_SENT);
            TextureLibraryEntry entry = getTextureLibraryEntry(resource.getTextureKey());
            if (entry != null && !findCachedTextureAndCallback(entry, width, height, callbacks)) {
                this.jobRunner.addJob(source, resource, this, width, height, priority, callbacks, preload);
            }
        }
    }

    public final void requestTexture(TextureSource source, TextureResource resource, int width, int height, TextureJobPriorityInterface priority, TextureReadyCallback callback, boolean preload) {
        // Wraps the single callback in a set so the set-based path can be shared.
        LinkedHashSet<TextureReadyCallback> callbackSet = new LinkedHashSet();
        callbackSet.add(callback);
        requestTexture(source, resource, width, height, priority, callbackSet, preload);
    }

    /**
     * Both checks always run, so each problem is logged. On failure every callback gets
     * onTextureLoadFailed, so callbacks must not be null then. Example: width 0 with a valid
     * source logs once and fails the request.
     */
    private static boolean validateTextureRequest(TextureSource textureSource, TextureResource textureResource, int width, int height, Set<TextureReadyCallback> callbacks) {
        boolean result = true;
        if (textureSource == null || textureResource == null) {
            GLogger.wx(TAG, "Null TextureSource or TextureResource", new IllegalArgumentException("textureSource and textureResource must not be null"));
            result = false;
        }
        if (width <= 0 || height <= 0) {
            GLogger.wx(TAG, String.format("Illegal width: %d, height: %d", Integer.valueOf(width), Integer.valueOf(height)), new IllegalArgumentException("Width and height must be > 0"));
            result = false;
        }
        if (!result) {
            for (TextureReadyCallback textureReady : callbacks) {
                textureReady.onTextureLoadFailed();
            }
        }
        return result;
    }

    public final void addToVisibleTextures(TextureHashKey textureHashKey) {
        this.lruCache.addToVisibleTextures(textureHashKey);
    }

    public final void removeFromVisibleTextures(TextureHashKey textureHashKey) {
        this.lruCache.removeFromVisibleTextures(textureHashKey);
    }

    private synchronized boolean findCachedTextureAndCallback(TextureLibraryEntry entry, int width, int height, Set<TextureReadyCallback> callbacks) {
        boolean foundFinal = false;
        TextureLibraryEntry.TextureMatchResult matchResult = entry.findBestMatchedTexture(width, height);
        Texture bestMatch = matchResult.texture;
        if (bestMatch != null) {
            boolean isFinal = matchResult.isFinal;
            // Touches the cache under the matched texture's own size, which may differ from the
            // requested size, so a near match stays warm too.
            this.lruCache.touch(new TextureHashKey(bestMatch.getKey(), bestMatch.getWidth(), bestMatch.getHeight()));
            if (callbacks != null) {
                for (TextureReadyCallback callback : callbacks) {
                    callback.onTextureReady(bestMatch, isFinal);
                }
            }
            // Returns true only for a final match; a non-final texture is still delivered, but the
            // caller goes on to queue a decode.
            foundFinal = isFinal;
        }
        return foundFinal;
    }

    /**
     * The decoded sizes of the image with the key; an empty entry when none is held.
     */
    public final synchronized TextureLibraryEntry getTextures(Object key) {
        TextureLibraryEntry entry = this.entries.get(key);
        // A missing key gives a fresh entry that is not stored in the map, so adding to it changes
        // nothing here.
        return entry != null ? entry : new TextureLibraryEntry(key);
    }

    public final synchronized Texture getTexture(TextureHashKey textureHashKey) {
        return (Texture) this.lruCache.get(textureHashKey);
    }

    /**
     * The cache's entryRemoved calls onTextureEvicted, which takes this same lock; Java monitors
     * are reentrant, so a removal reported during put does not deadlock.
     */
    public final synchronized boolean addToLibrary(TextureHashKey textureHashKey, Texture texture) {
        boolean result = true;
        TextureLibraryEntry entry = getTextureLibraryEntry(texture.getKey());
        if (entry != null) {
            entry.addTexture(texture);
            this.lruCache.put(textureHashKey, texture);
        } else {
            GLogger.w(TAG, "No library entry found for texture=[k:%s, w:%d, h:%d]", texture.getKey(), Integer.valueOf(texture.getWidth()), Integer.valueOf(texture.getHeight()));
            result = false;
        }
        return result;
    }

    /**
     * Called from the cache's entryRemoved for each texture it removes.
     */
    public final void onTextureEvicted(Texture evicted) {
        Object key = evicted.getKey();
        synchronized (this) {
            TextureLibraryEntry entry = this.entries.get(key);
            if (entry != null) {
                int entryPurgeCount = entry.removeTexture(evicted);
                if (entryPurgeCount == 0) {
                    GLogger.w(TAG, "Failed to remove any textures that match:  %s w:%s h:%s", key, Integer.valueOf(evicted.getWidth()), Integer.valueOf(evicted.getHeight()));
                }
                // Once the last size is gone, the entry is removed under every alias key, so no
                // key keeps an empty entry.
                if (entry.isEmpty()) {
                    for (Object aliasKey : entry.getKeys()) {
                        this.entries.remove(aliasKey);
                    }
                }
            }
        }
        // Runs after the lock is released.
        evicted.destroyTexture();
    }

    public final void trimMemory(final TrimLevel level) {
        // Read once into a local, because onSharedGLContextDestroyed sets the field to null.
        GLThreadFactory glThreadFactory = this.glThreadFactory;
        if (glThreadFactory == null) {
            GLogger.i(TAG, "No GL context, all textures should be already freed");
        } else {
            // Eviction runs on a new GL thread, so the destroyTexture calls reached through
            // onTextureEvicted happen there; this method returns before the trim takes place.
            glThreadFactory.newThread(new GLThreadFactory.GLRunnable() {
                @Override
                public final void run(GL10 unused) {
                    switch (level) {
                        case ALL:
                            synchronized (TextureLibrary.this) {
                                TextureLibrary.this.lruCache.evictAll();
                                TextureLibrary.this.entries.clear();
                                GLogger.i(TextureLibrary.TAG, "Evict all on low memory");
                            }
                            return;
                        case HALF:
                            synchronized (TextureLibrary.this) {

                                // The target is half the current size, rounded down: 9 textures
                                // give a target of 4.
                                TextureLibrary.this.lruCache.trimToCapacity(new ForcedEvictCapacityPolicy(TextureLibrary.this.lruCache, TextureLibrary.this.lruCache.size() / 2));

                                GLogger.i(TextureLibrary.TAG, "Evict half on low memory");
                            }
                        // HALF falls through to here and returns.
                        default:
                            return;
                    }
                }
            }).start();
        }
    }

    @Override
    public final void onSharedGLContextCreated(GLThreadFactory glThreadFactory) {
        this.glThreadFactory = glThreadFactory;
        // A second creation without a destroy in between makes start throw.
        this.jobRunner.start(this.glThreadFactory);
    }

    @Override
    public final void onSharedGLContextDestroyed() {
        // Stopping first clears the queue and flags the workers to end, so no queued job is picked
        // up after the textures are freed.
        this.jobRunner.stop();
        // Trimmed while the factory is still held, so the textures are freed on a GL thread.
        trimMemory(TrimLevel.ALL);
        // Set to null last; later trims only log that no context exists.
        this.glThreadFactory = null;
    }

    public final synchronized void clearCallbacks() {
        for (TextureLibraryEntry entry : this.entries.values()) {
            TextureLibraryEntry.clearCallbacks();
        }
    }
}
