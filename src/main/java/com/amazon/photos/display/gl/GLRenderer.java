/*
 * Drives the OpenGL ES frame loop for a GLSurfaceView. onSurfaceCreated sets fixed GL state and
 * invalidates the TextureCache for the new context, and onSurfaceChanged sets a pixel-space
 * projection. Each onDrawFrame runs the registered tween runnables and lets the cache evict and
 * upload bitmaps. It then draws the layout's background, decorations and visible drawables, shows
 * or hides the activity indicator, preloads, records frame times, and requests another frame while
 * anything still changes. Other threads supply the layout, view, indicator, preload helper and
 * runnables through setters, and trimTextureCache queues cache trimming onto the GL thread.
 */
package com.amazon.photos.display.gl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.display.GLView;
import com.amazon.photos.display.PreloadHelper;
import com.amazon.photos.display.views.ActivityIndicator;
import com.amazon.photos.layout.AbstractLayout;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.service.http.HttpPhoto;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@ParametersAreNonnullByDefault
public final class GLRenderer implements GLSurfaceView.Renderer {

    public static final String TAG = "GLRenderer";

    /**
     * Priority given to the rendering thread in onSurfaceCreated.
     */
    private static final int THREAD_HIGH_PRIORITY = 7;

    private static final int frameMetricBlock = 200;

    @CheckForNull
    private GL10 retainedGl; // kept so texture trimming can be queued later

    @CheckForNull
    private GLView glView = null;

    @CheckForNull
    private AbstractLayout<? extends Metadata, ? extends GLDrawable> layout;

    @CheckForNull
    private ActivityIndicator activityIndicator;

    private PreloadHelper preloadHelper;

    /**
     * Timestamps of the current block of frames, reported and then overwritten once full.
     */
    private final long[] frameTimes = new long[frameMetricBlock];

    private int count = 0;

    private final List<Runnable> tweenRunnables = new ArrayList<Runnable>(4);
    /**
     * Reused copy target for runTweens. List.toArray fills it when it is large enough and
     * otherwise returns a larger array that replaces it, so it only grows.
     */
    private Runnable[] runnablesBuffer = new Runnable[24];

    /**
     * The main rendering loop
     */
    @Override
    public void onDrawFrame(@NonNull final GL10 gl) {

        // Collects every reason to draw another frame; it is acted on only at the end, and only
        // when both a layout and a view are set.
        boolean needsRender = false;

        final TextureCache textureCache = TextureCache.getInstance();
        // Per-frame texture request and completion counts start at zero, so the comparison after
        // drawing covers this frame only.
        textureCache.resetFrameMetrics();

        if (glView != null) {
            glView.onFrame();
        }

        // avoid doing any real work if the glView isn't active
        if (glView != null) {
            // A registered tween, or a true result from the cache's eviction or bitmap processing,
            // asks for another frame.
            needsRender |= runTweens();
            needsRender |= textureCache.preEvict(gl);
            needsRender |= textureCache.processBitmaps(gl);
        }

        // nothing to draw without a layout
        if (layout != null) {
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glLogicOp(GL10.GL_COPY_INVERTED);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            // Modelview is reset every frame so that the translation below does not accumulate
            // across frames.
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            gl.glClearStencil(0);
            gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);

            gl.glBlendFunc(GL10.GL_SRC_COLOR, GL10.GL_ONE_MINUS_SRC_COLOR);
            final float[] rgba = GlobalScope.getInstance().createStateManager().getConfiguration().getBackgroundRGBA();
            gl.glClearColor(rgba[0], rgba[1], rgba[2], rgba[3]);

            // The background is drawn before the translation, so it stays fixed while the layout
            // scrolls.
            final GLImageResource backgroundImage = layout.getBackgroundImage();
            if (backgroundImage != null) {
                backgroundImage.draw(gl);
            }

            final PointF translation = layout.getTranslation();
            gl.glTranslatef(translation.x, translation.y, 0);

            // Moved opposite to the translation so it shares the drawables' layout coordinates;
            // translation (0, -300) with view area (0, 0, 480, 800) gives (0, 300, 480, 1100).
            final RectF viewport = new RectF(layout.getViewArea());
            viewport.offset(-translation.x, -translation.y);

            final List<GLDrawable> decorations = layout.getResources();
            for (final GLDrawable image : decorations) {
                if (RectF.intersects(image.getRect(), viewport)) {
                    image.draw(gl);
                }
            }

            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            // restore standard alpha blending before drawing the photos
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // Draw Photos
            final List<? extends GLDrawable> drawables = layout.getDrawables();
            final int size = drawables.size();
            // An empty drawable list starts as not loaded, so the indicator can show while nothing
            // is laid out.
            boolean allLoaded = size > 0;
            for (int i = 0; i < size; ++i) {
                final GLDrawable drawable = drawables.get(i);
                if (RectF.intersects(drawable.getRect(), viewport)) {
                    drawable.draw(gl);
                    // Only visible drawables are drawn and asked about needsRender, so an
                    // off-screen photo that is still fading does not keep frames coming.
                    needsRender |= drawable.needsRender();
                }
            }
            // Counts as loaded only if every texture requested from the cache this frame was also
            // completed.
            allLoaded &= textureCache.getFrameRequestCount() == textureCache.getFrameCompletionCount();

            if (!allLoaded) {
                // With this configuration flag, a focused HttpPhoto that has loaded counts as all
                // loaded even while other requests are outstanding.
                if (GlobalScope.getInstance().createStateManager().getConfiguration().overridesAllLoaded()) {
                    final HitTestResult<? extends GLDrawable> focussed = layout.getFocusedDrawable();
                    if (focussed != null && focussed.drawable != null) {
                        final Metadata md = focussed.drawable.getMetadata();
                        if (md instanceof HttpPhoto) {
                            if (((HttpPhoto) md).isLoaded()) {
                                allLoaded = true;
                            }
                        }
                    }
                }
            }

            // only update the activity indicator while the view is active
            if (glView != null && activityIndicator != null) {
                // The result of showDelayed is folded into needsRender, so frames keep coming
                // while the delay runs.
                if (!allLoaded) {
                    // show activity message after 500 msecs
                    needsRender |= activityIndicator.showDelayed(500);
                } else {
                    activityIndicator.hide();
                }
            }

            // preloadHelper is used without a null check, so setPreloadHelper must be called
            // before the first frame drawn with a layout.
            preloadHelper.preload(gl, viewport, layout, drawables);

            // Frame times are recorded only for frames that have a layout.
            logMetrics();

            if (needsRender && glView != null) {
                glView.requestRender();
            }
        }
    }

    @Override
    public void onSurfaceChanged(@NonNull final GL10 gl, final int width, final int height) {
        // gluOrtho2D with bottom = height and top = 0 puts (0, 0) at the top-left with y growing
        // downward, matching the RectF pixel coordinates the drawables use.
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        // current matrix = ortho2D;
        GLU.gluOrtho2D(gl, 0, width, height, 0);
    }

    @Override
    public void onSurfaceCreated(@NonNull final GL10 gl, final EGLConfig config) {
        Thread.currentThread().setPriority(THREAD_HIGH_PRIORITY);

        // Kept for trimTextureCache, which needs a GL10 for work it queues later.
        retainedGl = gl;

        gl.glEnable(GL10.GL_TEXTURE_2D);

        // TODO we'll probably want to do flat shading for best performance
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColorx(0x2e, 0x2e, 0x2e, 0xff);

        // Depth clears to 0, and GL_GEQUAL passes fragments at or above the stored depth.
        gl.glClearDepthf(0.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_GEQUAL);
        gl.glFrontFace(GL10.GL_CW);

        // GL_MODULATE multiplies the texture colour by the current colour, which is how GLPhoto's
        // lighting and alpha take effect.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                GL10.GL_MODULATE);

        // A new context was created, so cached textures must be repopulated.
        TextureCache.getInstance().invalidate(gl);
    }

    /**
     * Registered runnables run on the GL thread at the start of every frame until removeRunnable
     * takes them out; the list lock lets any thread add or remove them.
     */
    public void addRunnable(final Runnable r) {
        synchronized (tweenRunnables) {
            tweenRunnables.add(r);
        }
        if (glView != null) {
            // ensure the new runnable is run on the next frame
            glView.requestRender();
        }
    }

    /**
     * Returns whether r was registered. A removal made during a frame takes effect from the next
     * frame, because runTweens runs from its own copy.
     */
    public boolean removeRunnable(final Runnable r) {
        synchronized (tweenRunnables) {
            return tweenRunnables.remove(r);
        }
    }

    private boolean runTweens() {
        int count = -1;
        // we use the runnables buffer to reduce lock time and garbage
        // collections. when we lock and copy, we obtain immediately a list of
        // what we should run. any mutation events can thus occur asynchronously
        synchronized (tweenRunnables) {
            if (tweenRunnables.isEmpty()) {
                return false;
            }
            count = tweenRunnables.size();
            runnablesBuffer = tweenRunnables.toArray(runnablesBuffer);
        }
        // Only the first count entries are current; a reused, larger buffer may hold a null or
        // older entries past them.
        for (int i = 0; i < count; i++) {
            final Runnable r = runnablesBuffer[i];
            r.run();
        }
        // Returning true whenever any runnable is registered keeps frames rendering until all of
        // them are removed.
        return true;
    }

    /**
     * Records frame times and reports the frame rate every frameMetricBlock
     * frames.
     */
    private void logMetrics() {

        final long frameTime = System.nanoTime();
        GlobalScope.getInstance().createMetrics().seenThisFrame();

        // With 200 slots, the 200th frame fills index 199 and count reaches 200. The block is then
        // reported and count restarts at 0, so later frames overwrite from the start.
        frameTimes[count++] = frameTime;

        if (count >= frameMetricBlock) {
            GlobalScope.getInstance().createMetrics().frameRate(count, frameTimes);
            count = 0;
        }
    }

    /**
     * set the currently displayed layout. this method is not synchronized.
     *
     * @param l
     *            layout
     */
    public void setLayout(@CheckForNull final AbstractLayout<? extends Metadata, ? extends GLDrawable> l) {
        this.layout = l;
    }

    public void setGlView(final GLView v) {
        this.glView = v;
    }

    /**
     * @return the view associated to this renderer.
     */
    @CheckForNull
    public GLView getGLView() {
        return glView;
    }

    public void setActivityIndicator(@CheckForNull final ActivityIndicator indicator) {
        activityIndicator = indicator;
    }

    /**
     * @param preloadHelper
     *            the preloadHelper to set
     */
    public void setPreloadHelper(final PreloadHelper preloadHelper) {
        this.preloadHelper = preloadHelper;
    }

    public void trimTextureCache() {
        // glView is read once into a local so that the check and the queueEvent call see the same
        // view. queueEvent runs the trim on the GL thread using the GL10 from the last surface
        // creation.
        final GLView view = glView;
        if (retainedGl != null && view != null) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    TextureCache.getInstance().trimMemoryUsage(GLRenderer.this.retainedGl);
                }
            });
        }
    }

}
