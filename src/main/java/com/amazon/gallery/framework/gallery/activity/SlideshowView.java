/*
 * Hosts the slideshow's GL drawing. It uses an ES 2.0 context from a caller-supplied factory and a
 * renderer that draws only on request. It also keeps an optional animation informed of the view's
 * current size.
 */
package com.amazon.gallery.framework.gallery.activity;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.amazon.gallery.foundation.gfx.EGLContextPreservingFactory;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.framework.gallery.slideshow.SlideshowAnimation;

/**
 * The GL view a slideshow draws in. Call setContextFactory and init before setRenderer.
 */
public final class SlideshowView extends GLSurfaceView {
    private SlideshowAnimation animator;

    public SlideshowView(Context context) {
        super(context);
    }

    public final void setContextFactory(EGLContextPreservingFactory contextFactory) {
        setEGLContextFactory(contextFactory);
    }

    /**
     * Asks for an OpenGL ES 2.0 context.
     */
    public final void init() {
        setEGLContextClientVersion(2);
    }

    public final void setRenderer(GfxRenderer renderer) {
        super.setRenderer(renderer);
        // setRenderMode only works once a renderer is attached, so it must follow
        // super.setRenderer. RENDERMODE_WHEN_DIRTY draws a frame only when one is requested.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        RenderDecision.setGLSurfaceView(this);
    }

    public final void setAnimator(SlideshowAnimation animator) {
        this.animator = animator;
        // Before layout, getWidth and getHeight are 0, which gives the animation an empty rect.
        // onSizeChanged later sends the real size.
        animator.setViewSize(getWidth(), getHeight());
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The animator is null until setAnimator is called. Sizes that change before then are
        // still picked up, because setAnimator reads the current size.
        if (animator != null) {
            animator.setViewSize(w, h);
        }
    }
}
