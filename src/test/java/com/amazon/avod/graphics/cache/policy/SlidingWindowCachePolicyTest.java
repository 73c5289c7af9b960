/*
 * Drives the sliding window cache policy against a real cache, using PNG files written to a
 * temporary folder as the images. An observer records each decoded image's name and size in
 * mDecoded and each error type in mErrors. policy() wires the policy to the cache with the default
 * eviction levels and error handler, and gives it a fixed list of identifiers as its adapter.
 * cache() must run before policy() and state(), since both read mCache. The cache reports its
 * progress through callbacks, so every check goes through await, which pumps the main looper until
 * a condition holds or about two seconds pass.
 */
package com.amazon.avod.graphics.cache.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.amazon.avod.graphics.cache.config.SicsCacheConfig;
import com.amazon.avod.graphics.util.SicsUtils;
import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsCaches;
import com.amazon.sics.SicsConfigs;
import com.amazon.sics.SicsError;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sliding window policy with its reference counts and default error handler, on a real cache. */
@RunWith(RobolectricTestRunner.class)
public class SlidingWindowCachePolicyTest {
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    private final List<String> mDecoded = new ArrayList<String>();
    private final List<SicsError.ErrorType> mErrors = new ArrayList<SicsError.ErrorType>();
    /**
     * Set by cache() and read by policy(), state() and the tests.
     */
    private ISicsCache mCache;

    /** A ready cache holding size decoded images of at most 16x16, watched by the test. */
    private ISicsCache cache(final int size) throws Exception {
        // Decoded images are bounded to 16x16 and the count of decoded images to size, which is
        // what makes the window evict.
        mCache = SicsCaches.createCache(
                new SicsConfigs.Builder(RuntimeEnvironment.getApplication(), "test", 100, size, 16, 16).build());
        mCache.registerObserver(new ISicsObserver() {
            @Override
            public void onSicsError(final ISicsImage image, final SicsError error) {
                mErrors.add(error.getErrorType());
            }

            @Override
            public void onSicsImageChanged(final ISicsImage image) {
                // Only images that reach Available are logged, so mDecoded lists each decode in
                // the order it was reported.
                if (image.getImageState(SicsOperationProgress.Current) == SicsImageState.Available) {
                    final BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
                    // A 40x30 PNG scaled to fit 16x16 keeps its 4:3 shape: 40 × 0.4 = 16 and 30 ×
                    // 0.4 = 12, logged as "0.png 16x12".
                    mDecoded.add(new File(image.getFileIdentifier().getFilename()).getName() + " "
                            + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight());
                }
            }

            @Override
            public void onSicsReady() {
            }
        });
        // Returns only once the cache reports ready, so requests made right after it are accepted.
        await(mCache::isReady);
        return mCache;
    }

    private SlidingWindowCachePolicy policy(final IFileIdentifier... positions) {
        // The builder is used only for its default eviction levels and error handler factory, so
        // the test checks those defaults.
        final SicsCacheConfig.Builder defaults = new SicsCacheConfig.Builder((byte) 0);
        final SlidingWindowCachePolicy policy = new SlidingWindowCachePolicy(mCache, new SicsCacheConfig("test",
                mCache.getConfig().getACacheSize(), 16, 16, defaults.mHideEvictionLevel,
                defaults.mDestroyEvictionLevel, null, false, null, defaults.mErrorHandlerFactory, (byte) 0));
        // The adapter maps window positions straight onto the given identifiers; a repeated
        // identifier occupies several positions.
        policy.setAdapter(new SlidingWindowCachePolicy.ImageAdapter() {
            @Override
            public int getCount() {
                return positions.length;
            }

            @Override
            public int getMaxValidPosition() {
                return positions.length - 1;
            }

            @Override
            public IFileIdentifier getIdentifier(final int position) {
                return positions[position];
            }
        });
        // The policy is activated before any refreshCache, as every test here does.
        policy.activate();
        return policy;
    }

    /** A 40x30 PNG. */
    private IFileIdentifier image(final String name) throws Exception {
        final File file = new File(mFolder.getRoot(), name);
        // A black 40x30 image, larger than the 16x16 bound, so decoding must scale it down.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return FileIdentifiers.valueOf(file.getPath());
    }

    private SicsImageState state(final IFileIdentifier id) throws Exception {
        return mCache.get(id).getImageState(SicsOperationProgress.Current);
    }

    private void await(final BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            // Idling the main looper delivers the observer callbacks queued there; the sleep
            // leaves time for work that isn't run on it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Gives up after 400 rounds of at least 5 ms and fails the test if the condition never
        // held.
        assertTrue(done.getAsBoolean());
    }

    private void awaitStates(final SicsImageState expected, final IFileIdentifier... ids) throws Exception {
        await(() -> {
            for (final IFileIdentifier id : ids) {
                try {
                    if (state(id) != expected) {
                        return false;
                    }
                } catch (final Exception e) {
                    // BooleanSupplier can't throw checked exceptions, so a failing state() lookup
                    // is rethrown as an AssertionError.
                    throw new AssertionError(e);
                }
            }
            return true;
        });
    }

    @Test
    public void windowIsDecodedToFitReportedAndEvictedAsItSlides() throws Exception {
        cache(3);
        final IFileIdentifier[] ids = {image("0.png"), image("1.png"), image("2.png"), image("3.png"), image("4.png")};
        final SlidingWindowCachePolicy policy = policy(ids);

        // With the window of 3 at the start of the list, positions 0 to 2 are decoded.
        policy.refreshCache(0, 0);
        awaitStates(SicsImageState.Available, ids[0], ids[1], ids[2]);
        assertEquals(Arrays.asList("0.png 16x12", "1.png 16x12", "2.png 16x12"), mDecoded);

        // the window of 3 moves to 2..4: 0 and 1 go back to disk, 3 and 4 are decoded
        policy.refreshCache(3, 3);
        awaitStates(SicsImageState.Available, ids[2], ids[3], ids[4]);
        // Downloaded is where images outside the window end up: still in the cache on disk, no
        // longer decoded.
        awaitStates(SicsImageState.Downloaded, ids[0], ids[1]);

        // hiding drops the decoded images to the hide level, EVICT_TO_NETWORK by default
        policy.deactivate();
        awaitStates(SicsImageState.NotLoaded, ids[2], ids[3], ids[4]);
        // 0 had already left the window, so deactivating leaves it on disk rather than dropping it
        // further.
        assertEquals(SicsImageState.Downloaded, state(ids[0]));
        // None of these moves may raise an error.
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void sharedImageIsEvictedWithItsLastReference() throws Exception {
        cache(3);
        final IFileIdentifier a = image("a.png");
        final IFileIdentifier b = image("b.png");
        final IFileIdentifier c = image("c.png");
        final IFileIdentifier d = image("d.png");
        final IFileIdentifier e = image("e.png");
        final SlidingWindowCachePolicy policy = policy(a, b, a, c, d, e);

        // Positions 0 to 2 hold a, b and a, so only two images are decoded while a is referenced
        // twice.
        policy.refreshCache(0, 2);
        awaitStates(SicsImageState.Available, a, b);
        // a appears at positions 0 and 2, hence a count of 2.
        assertEquals(2, policy.mRefManager.mRefCounter.get(a).get());

        // Positions 1 to 3 hold b, a and c: a loses one reference but keeps the other.
        policy.refreshCache(1, 3);
        awaitStates(SicsImageState.Available, c);
        // Still referenced once, a stays decoded.
        assertEquals(SicsImageState.Available, state(a));
        assertEquals(1, policy.mRefManager.mRefCounter.get(a).get());

        // Positions 3 to 5 hold c, d and e, so a and b lose their last references and go back to
        // disk.
        policy.refreshCache(3, 5);
        awaitStates(SicsImageState.Downloaded, a, b);
        awaitStates(SicsImageState.Available, c, d, e);
        // Each image is decoded exactly once; a is not decoded again while its count changes.
        assertEquals(Arrays.asList("a.png 16x12", "b.png 16x12", "c.png 16x12", "d.png 16x12", "e.png 16x12"),
                mDecoded);
    }

    @Test
    public void missingFileIsRetriedThreeTimesAtLowerPriorityThenGivenUp() throws Exception {
        cache(3);
        // The file is never written, so opening it fails.
        final IFileIdentifier missing = FileIdentifiers.valueOf(new File(mFolder.getRoot(), "gone.png").getPath());
        policy(missing).refreshCache(0, 0);

        // One error for the first attempt and one for each of three retries: 1 + 3 = 4.
        await(() -> mErrors.size() == 4);
        // Pumps roughly another 100 ms so that a fifth attempt, if one came, would show in
        // mErrors.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(4, mErrors.size());
        // The last error is the open failure, and the priority after three retries is -1 - 3 × 10
        // = -31.
        assertEquals(SicsError.ErrorType.OpenFileError, mErrors.get(3));
        // first requested at -1, each retry 10 lower
        assertEquals(-31, mCache.get(missing).getPriority(SicsOperationProgress.Request));
        // After the last retry the image is dropped, not left waiting.
        assertEquals(SicsImageState.NotLoaded, state(missing));
    }

    @Test
    public void cacheOverflowEvictsAllToDiskAndForgetsReferences() throws Exception {
        // The cache holds only two decoded images, and x and y fill it outside the policy.
        cache(2);
        final IFileIdentifier x = image("x.png");
        final IFileIdentifier y = image("y.png");
        SicsUtils.requestAvailable(mCache, x, 0);
        SicsUtils.requestAvailable(mCache, y, 0);
        awaitStates(SicsImageState.Available, x, y);

        final IFileIdentifier a = image("a.png");
        final SlidingWindowCachePolicy policy = policy(a);
        // Decoding a as well needs a third slot, which overflows the cache.
        policy.refreshCache(0, 0);

        // The overflow pushes every image back to disk, not just the newest one.
        awaitStates(SicsImageState.Downloaded, x, y, a);
        // A single CacheOverflowError is reported, with no retries or other errors.
        assertEquals(Arrays.asList(SicsError.ErrorType.CacheOverflowError), mErrors);
        // The default error handler also clears the policy's reference counts, so the next slide
        // starts from none.
        assertTrue(policy.mRefManager.mRefCounter.isEmpty());
    }
}
