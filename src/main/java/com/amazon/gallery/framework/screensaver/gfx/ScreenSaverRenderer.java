/*
 * Draws the screen saver's GL scene on top of the Kindle renderer, paired with a
 * ScreenSaverManager that it registers itself with on construction. Whenever the surface size
 * changes, it resets the viewpoint and spinner positions and forwards the new size to the manager.
 * It widens the viewport it reports, shows the loading spinner only while that spinner is both
 * enabled and waiting for the next image, and counts a drawable as still loading only when that
 * drawable is visible with an unloaded texture.
 */
package com.amazon.gallery.framework.screensaver.gfx;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.amazon.gallery.foundation.gfx.drawable.SourcedDrawable;
import com.amazon.gallery.framework.gallery.gfx.GalleryShaderPrograms;
import com.amazon.gallery.framework.gallery.metrics.NavigationMetrics;
import com.amazon.gallery.framework.kindle.gfx.KindleRenderer;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.screensaver.ScreenSaverManager;

import javax.inject.Inject;
import javax.microedition.khronos.opengles.GL10;

public final class ScreenSaverRenderer extends KindleRenderer {
    private RectF expandedViewPort = new RectF();
    private boolean isLoadingSpinnerEnabled = true;
    private boolean isWaitingForNextImage = false;
    private final ScreenSaverManager screenSaverManager;

    @Inject
    public ScreenSaverRenderer(Context context, ScreenSaverManager screenSaverManager, NetworkConnectivity networkConnectivity, NavigationMetrics navigationMetrics) {
        super(context);
        this.shaderPrograms = new GalleryShaderPrograms();
        this.screenSaverManager = screenSaverManager;
        this.networkConnectivity = networkConnectivity;
        // The manager gets a back reference here, so from construction on the two objects refer to
        // each other.
        screenSaverManager.setRenderer(this);
        addSceneLoadListener(navigationMetrics);
    }

    public final ScreenSaverManager getScreenSaverManager() {
        return this.screenSaverManager;
    }

    public final void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.viewpoint.setDimensions(width, height);
        // For a 1920 by 1080 surface the world translation is (-960, 540), and the buffering
        // spinner below is placed at (960, -540).
        this.viewpoint.setWorldTranslation(((float) (-width)) / 2.0f, ((float) height) / 2.0f);
        this.viewpoint.updateProjMatrix();
        this.screenSaverManager.onSizeChanged(width, height);
        initLoadingSpinnerPosition(width, height);
        initBufferingSpinnerPosition(width / 2, (-height) / 2);
    }

    public final void drawLoadingSpinner(GL10 ignored) {
        // Both flags must be true; either one alone keeps the spinner hidden.
        if (this.isLoadingSpinnerEnabled && this.isWaitingForNextImage) {
            super.drawLoadingSpinner(ignored);
        }
    }

    public final Context getContext() {
        return this.context;
    }

    // Widens the viewport to 1.5 times its width, split evenly between both sides
    public final RectF getViewPort() {
        // The same RectF is overwritten and returned on every call, so callers that keep it will
        // see later changes. For a width of 1000, distance is (1500 - 1000) / 2 = 250, which moves
        // left by -250 and right by +250 for a total width of 1500.
        this.expandedViewPort.set(super.getViewPort());
        float distance = (((this.expandedViewPort.width() * 1.5f) - this.expandedViewPort.width()) / 2.0f) - 0.0f;
        this.expandedViewPort.left -= distance;
        this.expandedViewPort.right += distance;
        return this.expandedViewPort;
    }

    public final void setWaitForLoading(boolean isWaitingForNextImage) {
        this.isWaitingForNextImage = isWaitingForNextImage;
    }

    public final void setLoadingSpinnerEnabled(boolean isLoadingSpinnerEnabled) {
        this.isLoadingSpinnerEnabled = isLoadingSpinnerEnabled;
    }

    public final void showLoadingSpinner(boolean show) {
        // When the drawable list is empty, the spinner is shown even if show is false.
        super.showLoadingSpinner(show || this.drawableList.getDrawables().isEmpty());
    }

    protected final boolean shoudCountAsStillLoading(SourcedDrawable sourcedDrawable) {
        // A hidden or fully transparent drawable never counts as loading, even if its texture is
        // unloaded.
        return (sourcedDrawable.isVisible() && sourcedDrawable.getAlpha() > 0.0f) && sourcedDrawable.isTextureUnloaded();
    }
}
