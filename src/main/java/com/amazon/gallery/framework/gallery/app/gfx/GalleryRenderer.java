/*
 * Renderer that draws the gallery's drawables each frame. Opaque ones are drawn right away and
 * translucent ones are queued on the alpha list. For visible items it finds the lowest list index
 * and the visible count, and passes both with the viewport to the virtual view manager used for
 * accessibility. It counts visible sourced images whose texture is not final and notifies
 * scene-load listeners when that count drops to zero. A throttled helper decides whether to show a
 * network indicator or a loading spinner through hooks that subclasses override.
 */
package com.amazon.gallery.framework.gallery.app.gfx;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.SystemClock;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.SourcedDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.foundation.ui.layout.LayoutVirtualViewManager;
import com.amazon.gallery.foundation.utils.log.GTrace;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base renderer for gallery app. Handles base rendering and custom updates on a VirtualViewInterface.
 */
public class GalleryRenderer extends GfxRenderer {

    /**
     * Starts at 1, and onSurfaceChanged resets it to 1, so the next frame with nothing loading
     * fires onSceneLoaded.
     */
    protected int numVisibleImagesStillLoading = 1;
    protected int numImageDrawablesInList = 0;
    /**
     * Cleared at the end of each drawDrawables call and incremented nowhere in this class.
     */
    protected int numVisibleImagesPreparing = 0;
    /**
     * Uptime in milliseconds before which updateIndicatorStatus skips rechecking the network; 0
     * makes the first call check.
     */
    protected long nextCheckTimestamp = 0;
    protected NetworkConnectivity networkConnectivity = null;
    protected boolean isNetworkIndicatorEnabled = false;
    protected boolean shouldShowNetworkIndicator = false;
    private LayoutVirtualViewManager virtualManager;
    private final RectF globalViewPort = new RectF();
    private ViewManager viewManager;

    /**
     * A set, so adding the same listener twice notifies it once, in no fixed order.
     */
    private Set<SceneLoadListener> sceneLoadListeners = new HashSet<SceneLoadListener>();

    public GalleryRenderer(Context context) {
        super(context);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The GL viewport covers the whole surface, and the world origin is shifted to the centre;
        // 1080x1920 gives a translation of (-540, 960).
        GLES20.glViewport(0, 0, width, height);

        viewpoint.setDimensions(width, height);
        viewpoint.setWorldTranslation(-width / 2f, height / 2f);
        viewpoint.updateProjMatrix();

        // viewManager is used without a null check, so setViewManager must come before the first
        // surface change.
        viewManager.onSizeChanged(width, height);
        // now notify scene to load if not already
        // so it has a chance to check again
        numVisibleImagesStillLoading = 1;
    }

    @Override
    protected final void drawDrawables() {
        GTrace.TraceType drawablesType = GTrace.TraceType.Renderer;

        // The viewport is copied into a field so the virtual manager receives the rect as it was
        // at draw time.
        globalViewPort.set(this.getViewPort());

        DrawableList drawableList = this.drawableList;
        int firstVisibleIndex = -1;
        int visibleItems = 0;

        List<? extends AbstractDrawable> drawables = drawableList.getDrawables();
        int numDrawables = drawables.size();

        int imagesStillLoading = 0;

        for (int i = 0; i < numDrawables; i++) {
            GTrace.TraceType traceType = GTrace.TraceType.Drawable;
            AbstractDrawable drawable = drawables.get(i);
            // Translucent drawables are only queued here and are not drawn in this loop.
            if (drawable.hasAlpha()) {
                alphaDrawableList.add(drawable);
            } else {
                drawable.draw(this);
            }

            if (drawable.isVisible()) {
                ++visibleItems;
                int index = drawableList.getIndex(drawable);
                // The smallest valid index of any visible drawable wins, whatever order the list
                // is drawn in; drawables with index -1 are skipped.
                if (index != -1 && (index < firstVisibleIndex || firstVisibleIndex == -1)) {
                    firstVisibleIndex = index;
                }
                if (drawable instanceof SourcedDrawable) {
                    // The rule for still loading is overridable; by default a visible image
                    // without a final texture counts.
                    if (shoudCountAsStillLoading((SourcedDrawable) drawable)) {
                        ++imagesStillLoading;
                    }
                    SourcedDrawable.isPreparing();
                }
            }

            GTrace.TraceType endTraceType = GTrace.TraceType.Drawable;
        }

        // Skipped when no manager is set or when nothing visible had a valid index.
        if (virtualManager != null && firstVisibleIndex >= 0) {
            virtualManager.setVisibleRange(firstVisibleIndex, visibleItems, globalViewPort);
        }

        // Fires only on the change from some loading to none; counts of 3, 1, 0, 0 over four
        // frames notify once, on the third.
        if (numVisibleImagesStillLoading > 0 && imagesStillLoading == 0) {
            for (SceneLoadListener sceneLoadListener : sceneLoadListeners) {
                sceneLoadListener.onSceneLoaded();
            }
        }

        // Stored for the next frame's comparison.
        numVisibleImagesStillLoading = imagesStillLoading;
        numImageDrawablesInList = numDrawables;
        numVisibleImagesPreparing = 0;

        GTrace.TraceType endTraceType = GTrace.TraceType.Renderer;
    }

    protected boolean shoudCountAsStillLoading(SourcedDrawable sourcedDrawable) {
        // Subclasses can override this to change what keeps the scene from counting as loaded.
        return !sourcedDrawable.isTextureFinal();
    }

    public final void enableNetworkIndicator(boolean enable) {
        this.isNetworkIndicatorEnabled = enable;
    }

    protected final void updateIndicatorStatus(boolean needsRender) {
        long updateTimeStamp = SystemClock.uptimeMillis();
        final int CHECK_NETWORK_STATE_PERIOD_MILI_SEC = 1000;
        // Network state is rechecked at most once every 1000 ms of uptime, and the indicator and
        // spinner change only on those checks.
        if (updateTimeStamp > nextCheckTimestamp) {
            nextCheckTimestamp = updateTimeStamp + CHECK_NETWORK_STATE_PERIOD_MILI_SEC;

            // A null connectivity counts as disconnected, so the indicator shows whenever it is
            // enabled and a render is needed.
            boolean exceededErrorLimit = networkConnectivity != null && networkConnectivity.hasExceededErrorLimit();
            boolean connected = networkConnectivity != null && networkConnectivity.isNetworkConnected();
            boolean shouldShowError = connected && exceededErrorLimit;
            // Connected with the error limit exceeded shows the indicator in its error form;
            // disconnected shows it in its plain form.
            shouldShowNetworkIndicator = isNetworkIndicatorEnabled && needsRender && (!connected || shouldShowError);
            showNetworkIndicator(shouldShowNetworkIndicator, shouldShowError);

            // The spinner shows only when a render is needed and the indicator is hidden.
            showLoadingSpinner(shouldShowNetworkIndicator == false && needsRender);
        }
        // Runs on every call, so the spinner is hidden at once when no render is needed, even
        // between throttled checks.
        if (!needsRender) {
            showLoadingSpinner(false);
        }
    }

    /**
     * No-op hooks; subclasses that draw the indicator or spinner override them.
     */
    protected void showNetworkIndicator(boolean show, boolean isError) {
        return;
    }

    protected void showLoadingSpinner(boolean show) {
        return;
    }

    public final void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    public final void setNetworkConnectivity(NetworkConnectivity networkConnectivity) {
        this.networkConnectivity = networkConnectivity;
    }

    public final void addSceneLoadListener(SceneLoadListener listener) {
        // The set is not synchronized, so add listeners from the thread that draws or before
        // rendering starts.
        this.sceneLoadListeners.add(listener);
    }

    public final void setLayoutVirtualViewManager(LayoutVirtualViewManager virtualManagerReference) {
        // May be left null, in which case drawDrawables skips visible-range updates.
        this.virtualManager = virtualManagerReference;
    }
}
