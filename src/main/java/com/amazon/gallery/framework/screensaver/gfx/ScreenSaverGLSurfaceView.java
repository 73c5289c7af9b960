/*
 * A GL surface view for the screen saver that sets up an OpenGL ES 2 context through a
 * context-preserving factory, registers texture listeners on that shared context, and renders
 * continuously. init must run before setRenderer, because GLSurfaceView accepts the client version
 * and the context factory only before a renderer is set. setRenderer then applies the stored
 * render mode.
 */
package com.amazon.gallery.framework.screensaver.gfx;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.amazon.gallery.foundation.gfx.DefaultTextureFactory;
import com.amazon.gallery.foundation.gfx.EGLContextPreservingFactory;
import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.framework.gallery.app.gfx.GalleryDefaultTextureLoader;

public class ScreenSaverGLSurfaceView extends GLSurfaceView {
    private static final String TAG = ScreenSaverGLSurfaceView.class.getSimpleName();
    private EGLContextPreservingFactory contextFactory;
    /**
     * The value 1 is GLSurfaceView's continuous render mode.
     */
    private int renderMode = 1;

    public ScreenSaverGLSurfaceView(Context context) {
        super(context);
    }

    public ScreenSaverGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void init(Context context, EGLContextPreservingFactory factory) {
        this.contextFactory = factory;
        setEGLContextClientVersion(2);
        // Listeners are cleared first, so calling init again does not register duplicates on the
        // shared factory.
        this.contextFactory.clearSharedContextListeners();
        this.contextFactory.addSharedContextListener(TextureLibrary.getInstance());
        GalleryDefaultTextureLoader loader = new GalleryDefaultTextureLoader(context.getApplicationContext());
        loader.setMipmapEnabled(false);
        this.contextFactory.addSharedContextListener(new DefaultTextureFactory(loader));
        setEGLContextFactory(this.contextFactory);
        setFocusable(true);
        this.renderMode = 1;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        super.setRenderer(renderer);
        // A render mode can be applied only once a renderer exists, which is why it is set here
        // rather than in init.
        setRenderMode(this.renderMode);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed and ignored.
        return true;
    }
}
