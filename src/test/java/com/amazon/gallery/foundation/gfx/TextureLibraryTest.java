/*
 * Tests the texture library against a live shared GL context, as well as one library entry on its
 * own. setUp sets the cache size, takes the instance and registers it with a context factory, then
 * has that factory create a context. Each request ends in the callback, which records whether the
 * texture is final and puts it on a blocking queue, so the test thread waits on that queue and not
 * on the GL threads. tearDown reports the shared context destroyed, which the third test shows
 * frees the cached textures. The last test checks how an entry picks its best texture, with no GL
 * involved.
 */
package com.amazon.gallery.foundation.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.foundation.debug.TextureCallbackDebugInfo;
import com.amazon.gallery.foundation.gfx.texture.AndroidColorArrayTextureSource;
import com.amazon.gallery.foundation.gfx.texture.AndroidTexture;
import com.amazon.gallery.foundation.gfx.texture.ColorArrayTextureResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * The library runs as in the app: a shared GL context starts its job queue on GL threads.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureLibraryTest {
    /**
     * Taken from getInstance in every setUp and handed the shared context made there.
     */
    private TextureLibrary library;
    private final AndroidColorArrayTextureSource source = new AndroidColorArrayTextureSource();
    /**
     * The callback fills this from the GL threads and the test thread drains it, so a blocking
     * queue is what carries each texture across, and it lets load wait with a timeout.
     */
    private final BlockingQueue<Texture> ready = new LinkedBlockingQueue<Texture>();
    /**
     * isFinal of the latest callback. It is written before the texture is added to the queue and
     * read after the texture is taken off it, and the queue orders those two steps between
     * threads.
     */
    private boolean lastFinal;
    /**
     * Failures and debug info are dropped, so a failed load shows only as a null from load once
     * its timeout runs out.
     */
    private final TextureReadyCallback callback = new TextureReadyCallback() {
        @Override
        public void onDebugInfo(TextureCallbackDebugInfo info) {
        }

        @Override
        public void onTextureLoadFailed() {
        }

        @Override
        public void onTextureReady(Texture texture, boolean isFinal) {
            lastFinal = isFinal;
            ready.add(texture);
        }
    };

    @Before
    public void setUp() {
        TextureLibrary.setCacheSize(8);
        library = TextureLibrary.getInstance();
        // Creating a context through the factory, with no config, is what tells the registered
        // library that a shared context exists.
        EGLContextPreservingFactory contextFactory = new EGLContextPreservingFactory();
        contextFactory.addSharedContextListener(library);
        EGL10 egl = (EGL10) EGLContext.getEGL();
        contextFactory.createContext(egl, egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), null);
    }

    @After
    public void tearDown() {
        // Ends the shared context from setUp, so the next test's setUp works with a new one.
        library.onSharedGLContextDestroyed();
    }

    /**
     * Asks for a 2 by 2 texture built from four pixel colours under the given key, at LOAD
     * priority. The cache key is that name with the size, so later lookups use TextureHashKey(key,
     * 2, 2).
     */
    private void request(String key) {
        library.requestTexture(source, new ColorArrayTextureResource(key, new int[] {0xffff0000, 0xffff0000, 0xffff0000, 0xffff0000}),
                2, 2, new TextureJobPriorityInterface() {
                    @Override
                    public Priority getPriority() {
                        return Priority.LOAD;
                    }
                }, callback, false);
    }

    /**
     * Waits up to five seconds for the callback. On a timeout it returns null, and the caller's
     * first use of the result then throws NullPointerException.
     */
    private Texture load(String key) throws InterruptedException {
        request(key);
        return ready.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Checks up to 500 times at 10 ms, which is about five seconds. It returns either way, and the
     * assertion that follows fails if unloading takes longer.
     */
    private static void waitUntilDestroyed(Texture texture) throws InterruptedException {
        for (int i = 0; i < 500 && texture.isLoaded(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void loadsThroughItsJobQueueThenAnswersFromItsCache() throws InterruptedException {
        Texture texture = load("a");
        assertTrue(texture.isLoaded() && lastFinal);
        assertEquals("a", texture.getKey());
        assertEquals(2, texture.getWidth());

        // The untimed poll below means the cached answer must already be on the queue by the time
        // request returns.
        request("a");
        assertSame(texture, ready.poll());
        // The same object is found under its name and size.
        assertSame(texture, library.getTexture(new TextureHashKey("a", 2, 2)));
    }

    @Test
    public void trimsTheLeastRecentlyUsedHalfThenAll() throws InterruptedException {
        Texture a = load("a");
        Texture b = load("b");
        Texture c = load("c");
        Texture d = load("d");
        // a is used again and c shows, so b and d go first.
        request("a");
        // c is marked visible.
        library.addToVisibleTextures(new TextureHashKey("c", 2, 2));

        // The textures are freed on the GL threads, so the test waits for d to unload before it
        // checks the rest.
        library.trimMemory(TextureLibrary.TrimLevel.HALF);
        waitUntilDestroyed(d);
        assertFalse(b.isLoaded() || d.isLoaded());
        assertTrue(a.isLoaded() && c.isLoaded());
        assertNull(library.getTexture(new TextureHashKey("b", 2, 2)));

        // ALL frees even the visible c and the reused a.
        library.trimMemory(TextureLibrary.TrimLevel.ALL);
        waitUntilDestroyed(c);
        assertFalse(a.isLoaded() || c.isLoaded());
    }

    @Test
    public void aDestroyedSharedContextFreesTheCachedTextures() throws InterruptedException {
        Texture a = load("a");
        // Called here directly. setUp below makes a new context, and tearDown ends that one as
        // well.
        library.onSharedGLContextDestroyed();
        waitUntilDestroyed(a);
        assertFalse(a.isLoaded());
        // The cache entry is gone, not only its GL texture.
        assertNull(library.getTexture(new TextureHashKey("a", 2, 2)));
        // The next shared context, which tearDown ends.
        setUp();
    }

    @Test
    public void bestMatchIsTheFirstLargeEnoughTextureElseTheClosest() {
        // Works without GL: the textures are plain objects that have only a size and a key and are
        // never loaded.
        TextureLibraryEntry entry = new TextureLibraryEntry("k");
        // An empty entry still returns a result object, with a null texture in it.
        assertNull(entry.findBestMatchedTexture(10, 10).texture);
        Texture small = texture(100, 100);
        Texture large = texture(400, 300);
        entry.addTexture(small);
        entry.addTexture(large);
        // An equal 400 by 300 texture added after large; the assertSame calls below show the
        // earlier one is chosen.
        entry.addTexture(texture(400, 300));

        // At 200 by 200, small (100 by 100) is too small and large (400 by 300) covers both sides,
        // so large is returned and the result is final.
        TextureLibraryEntry.TextureMatchResult match = entry.findBestMatchedTexture(200, 200);
        assertTrue(match.isFinal);
        assertSame(large, match.texture);
        // At 800 by 800 nothing covers the request, so the closest texture, large, comes back with
        // the result marked not final.
        match = entry.findBestMatchedTexture(800, 800);
        assertFalse(match.isFinal);
        assertSame(large, match.texture);
        assertEquals(2, entry.removeTexture(large) + entry.removeTexture(small));
        assertTrue(entry.isEmpty());
    }

    /**
     * Sets only the size and the key, so the test exercises the matching logic alone.
     */
    private static Texture texture(int width, int height) {
        AndroidTexture texture = new AndroidTexture();
        texture.setDimensions(width, height);
        texture.setKey("k");
        return texture;
    }
}
