/*
 * Screen saver that moves its pages by elapsed time. runAutoState turns the time since the last
 * frame into a leftward shift. scroll moves every page, joins the loaded next page and drops one
 * spent page, and updateDrawables rebuilds the list the renderer draws. At most one page load is
 * outstanding, because a new load is requested only when init lays out the first page or when
 * scroll takes the loaded page. invalidateData only raises a flag; the reload happens at the next
 * page request.
 */
package com.amazon.gallery.framework.screensaver;

import android.graphics.RectF;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.screensaver.preference.SlideSpeed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scrolls a strip of mosaic pages from right to left. The first page is laid out in init; each
 * following page is built on a worker thread by a PageLoadTask while the strip scrolls, and is
 * joined to the right edge of the last page once that edge has entered the screen. A page that has
 * left the screen on the left is destroyed.
 */
public class MosaicScreenSaver extends InteractiveScreenSaver {

    /**
     * Receives the pages that PageLoadTask builds for its screen saver.
     */
    static final class PageHandler {
        /**
         * The screen saver the page load task builds for; this class only holds the reference.
         */
        final MosaicScreenSaver screenSaver;
        /**
         * A one-page slot between the loader thread, which fills it, and the scrolling thread,
         * which empties it; both methods lock the handler.
         */
        private MosaicPage nextPage;

        PageHandler(final MosaicScreenSaver screenSaver) {
            this.screenSaver = screenSaver;
        }

        final synchronized void setNextPage(final MosaicPage page) {
            nextPage = page;
        }

        final synchronized MosaicPage takeNextPage() {
            final MosaicPage page = nextPage;
            // Clearing the slot means each page is joined only once; a null result means the load
            // has not finished yet.
            nextPage = null;
            return page;
        }
    }

    private final PageHandler pageHandler = new PageHandler(this);

    /**
     * The pages on screen, left to right.
     */
    private final List<MosaicPage> pages = new ArrayList<MosaicPage>();

    private final List<MediaItemDrawable> drawables = new ArrayList<MediaItemDrawable>();

    /**
     * Created lazily, and created again after onStop has shut it down.
     */
    private ExecutorService pageLoader;

    /**
     * Time one screen width takes to scroll by.
     */
    private long screenScrollMilliseconds = 16000;

    /**
     * Minus one means there is no previous frame, so the first auto frame after a start or pause
     * moves by zero instead of by the whole paused time.
     */
    private long lastUpdateTime = -1;

    /**
     * Volatile because invalidateData may run on a different thread from requestPage, which reads
     * the flag and resets it.
     */
    private volatile boolean dataValid = true;

    /**
     * Lays out the page of items that starts at the index. Runs on the page loader's thread.
     */
    final MosaicPage generatePage(final int startingIndex) {
        // Uses the client area, collection and drawable factory as they are at the moment of the
        // call.
        final MosaicPage page = new MosaicPage(startingIndex, clientArea, collection, mediaItemDrawableFactory);
        page.generateItems();
        return page;
    }

    @Override
    public final void setup(final RectF rect) {
        super.setup(rect);
        // The same vertical flip as the other screen savers, from client to world coordinates.
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, 1.f, -1.f, 1.f);
    }

    @Override
    public final void setSpeed(final SlideSpeed speed) {
        switch (speed) {
            case FAST:
                screenScrollMilliseconds = 8000;
                break;
            case MEDIUM:
                screenScrollMilliseconds = 16000;
                break;
            // Any other speed, the slowest included, takes 32 seconds per screen width; FAST
            // halves the MEDIUM time and the default doubles it.
            default:
                screenScrollMilliseconds = 32000;
        }
    }

    @Override
    public final void init(final int index) {
        // With an empty collection no page is made, so scroll returns at once and the drawable
        // list stays empty.
        if (collectionSize > 0) {
            final MosaicPage first = generatePage(index);
            pages.add(first);
            // The next page starts right after this page's last index. Indices keep rising, and
            // getCurrentImageIndex reduces them modulo the collection size.
            requestPage(first.getLastIndex() + 1);
            updateDrawables();
        }
    }

    private void requestPage(final int startingIndex) {
        // The reload runs before the next load is queued, so that page is built from the new data.
        if (!dataValid) {
            // The album changed: the following pages come from its new items.
            dataValid = true;
            screenSaverManager.reloadData();
        }
        // An executor shut down by onStop cannot accept tasks, so a fresh one replaces it.
        if (pageLoader == null || pageLoader.isShutdown()) {
            pageLoader = Executors.newSingleThreadExecutor();
        }
        pageLoader.execute(new PageLoadTask(pageHandler, startingIndex));
    }

    @Override
    protected final void runAutoState() {
        final long now = SystemClock.uptimeMillis();
        final long elapsed = lastUpdateTime < 0 ? 0 : now - lastUpdateTime;
        lastUpdateTime = now;
        // Example: a 1920-wide area, 16 ms since the last frame and 16000 ms per screen move the
        // pages 1.92 pixels to the left.
        scroll(-clientArea.width() * elapsed / screenScrollMilliseconds);
    }

    @Override
    protected final void runPauseState() {
        // Forgetting the frame time means resuming does not jump the pages by the paused time.
        lastUpdateTime = -1;
    }

    private void scroll(final float dx) {
        if (pages.isEmpty()) {
            return;
        }
        for (final MosaicPage page : pages) {
            page.translate(dx);
        }
        final MosaicPage last = pages.get(pages.size() - 1);
        // A gap is about to open on the right, so the waiting page, if it has loaded, is moved
        // until its left edge meets the last page's right edge. Example: with the last page's
        // right at 1900 and the next page's left at 0, the next page moves 1900. If it has not
        // loaded yet, a later frame tries again.
        if (last.right() < clientArea.right) {
            final MosaicPage next = pageHandler.takeNextPage();
            if (next != null) {
                next.translate(last.right() - next.left());
                pages.add(next);
                // The next load is queued only now, which keeps at most one load outstanding.
                requestPage(next.getLastIndex() + 1);
            }
        }
        // At most one page is removed per call, and the last page on screen is always kept;
        // destroy frees a page once it is fully past the left edge.
        if (pages.size() > 1 && pages.get(0).right() < clientArea.left) {
            pages.remove(0).destroy();
        }
        updateDrawables();
    }

    private void updateDrawables() {
        // The list is rebuilt from scratch on every call. Null slots in a page buffer are skipped,
        // and each drawable's visibility is computed against the client area.
        drawables.clear();
        for (final MosaicPage page : pages) {
            for (final MediaItemDrawable drawable : page.getPageBuffer()) {
                if (drawable != null) {
                    drawable.calcScreenVisibility(clientArea);
                    drawables.add(drawable);
                }
            }
        }
    }

    /**
     * Jumps a screen width ahead.
     */
    @Override
    protected final void next() {
        // Goes through the same scroll path, so pages are joined and dropped just as in normal
        // scrolling.
        scroll(-clientArea.width());
    }

    /**
     * Goes a screen width back, at most to the start of the first page on screen.
     */
    @Override
    protected final void previous() {
        if (!pages.isEmpty()) {
            // Example: with a 1920-wide area whose left is 0 and the first page's left at -500,
            // the pages move 500 to the right; if the first page already starts at or right of the
            // area's left, they move 0. Pages dropped earlier do not come back.
            scroll(Math.max(0, Math.min(clientArea.width(), clientArea.left - pages.get(0).left())));
        }
    }

    @Override
    public final List<? extends AbstractDrawable> getDrawables() {
        return drawables;
    }

    @Override
    public final int getCurrentImageIndex() {
        // Example: with 10 items and a first page starting at index 23, the result is 3. The
        // result is 0 when there are no pages or the collection is empty, which also avoids a
        // modulo by zero.
        return pages.isEmpty() || collectionSize <= 0 ? 0 : pages.get(0).getStartIndex() % collectionSize;
    }

    @Override
    public final void invalidateData() {
        // Only a flag is set here; the reload waits for the next page request.
        dataValid = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Reset so that the first auto frame after a restart does not move the pages by the time
        // spent stopped.
        lastUpdateTime = -1;
        if (pageLoader != null) {
            // shutdown lets loads already queued finish but accepts no new ones; requestPage makes
            // a new executor when one is needed.
            pageLoader.shutdown();
        }
    }
}
