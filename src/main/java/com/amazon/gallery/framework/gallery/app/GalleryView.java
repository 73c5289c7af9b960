/*
 * OpenGL ES 2 surface view for the gallery. It sets up a context-preserving EGL factory whose
 * shared-context listeners feed the texture library and the default texture factory. Touch, key
 * and focus events go to a ViewManager, and hover events go first to an optional accessibility
 * helper. Pause, resume and setRenderer tie the view to RenderDecision in dirty-only render mode.
 * The ViewManager must be set before any input reaches the view or it is attached.
 */
package com.amazon.gallery.framework.gallery.app;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.gallery.foundation.anim.AnimManager;
import com.amazon.gallery.foundation.gfx.DefaultTextureFactory;
import com.amazon.gallery.foundation.gfx.EGLContextPreservingFactory;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.framework.gallery.app.gfx.GalleryDefaultTextureLoader;
import com.amazon.gallery.framework.gallery.view.ViewManager;

/**
 * Gallery GLSurfaceView.  Handles all opengl view interaction.
 */
public final class GalleryView extends GLSurfaceView implements View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * Used without a null check by touch, key, focus and attach handling, so it must be set before
     * those can happen.
     */
    private ViewManager viewManager;
    protected EGLContextPreservingFactory contextFactory;
    private GalleryAccessibilityHelper accessibilityHelper;

    public GalleryView(Context context, EGLContextPreservingFactory contextFactory) {
        super(context);
        // Mipmapping is off unless the caller passes the flag to the second constructor.
        init(context, contextFactory, false);
    }

    public GalleryView(Context context, EGLContextPreservingFactory contextFactory, boolean setMipmapEnabled) {
        super(context);
        init(context, contextFactory, setMipmapEnabled);
    }

    public GalleryView(Context context, AttributeSet attrs, EGLContextPreservingFactory contextFactory) {
        super(context, attrs);
        init(context, contextFactory, false);
    }

    /**
     * Init opengl context factory and listeners.
     */
    private void init(Context context, EGLContextPreservingFactory contextFactory, boolean setMipmapEnabled) {
        this.contextFactory = contextFactory;

        // GLSurfaceView requires the client version and context factory to be set before
        // setRenderer, which is why init runs in every constructor.
        setEGLContextClientVersion(2);

        // Uses the application context, so the loader does not hold on to an activity.
        GalleryDefaultTextureLoader textureLoader = new GalleryDefaultTextureLoader(context.getApplicationContext());
        textureLoader.setMipmapEnabled(setMipmapEnabled);

        // Clearing first keeps a factory reused by several views from collecting duplicate
        // listeners.
        contextFactory.clearSharedContextListeners();
        contextFactory.addSharedContextListener(TextureLibrary.getInstance());
        contextFactory.addSharedContextListener(new DefaultTextureFactory(textureLoader));
        setEGLContextFactory(contextFactory);

        // The view must be focusable for the key and focus listeners registered next to get any
        // events.
        setFocusable(true);
        setOnKeyListener(this);
        setOnFocusChangeListener(this);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        return viewManager.onTouchEvent(event);
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        return viewManager.onKey(keyCode, event);
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        viewManager.onFocusChange(hasFocus);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only delegates; resizing reaches the ViewManager through the renderer's
        // onSurfaceChanged.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Pausing stops every animation and drops RenderDecision's reference to this view.
        AnimManager.getInstance().stopAllAnimations();
        RenderDecision.clearReferneceToGLSurfaceView();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Resuming re-registers the view and asks for a frame, because dirty-only mode draws
        // nothing until requested.
        RenderDecision.setGLSurfaceView(this);
        RenderDecision.needsRender();
    }

    @Override
    public final void setRenderer(GLSurfaceView.Renderer renderer) {
        super.setRenderer(renderer);

        // Render only when requested
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Lets RenderDecision request redraws on this view and schedules the first frame.
        RenderDecision.setGLSurfaceView(this);
        RenderDecision.needsRender();
    }

    @Override
    public final boolean dispatchHoverEvent(MotionEvent event) {
        // The helper gets the hover event first; the default handling runs only when there is no
        // helper or it did not consume the event.
        return (accessibilityHelper != null && accessibilityHelper.dispatchHoverEvent(event)) || super.dispatchHoverEvent(event);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The ViewManager is told about attachment after the base class finishes its own attach
        // work.
        viewManager.onViewAttached();
    }

    public final void setViewManager(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    public final void setAccessibilityHelper(GalleryAccessibilityHelper accessibilityHelper) {
        this.accessibilityHelper = accessibilityHelper;
        // Installs the helper as the accessibility delegate as well as the hover target.
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
    }
}
