package com.amazon.gallery.foundation.gfx;

import android.opengl.GLSurfaceView;

public class RenderDecision {
    private static final String TAG = RenderDecision.class.getName();

    // use volatile to help ensure that between UI Thread and GLThread
    // there is as little places to call upon as possible
    private static volatile GLSurfaceView glView = null;
    private static volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    /**
     * Call this method only during initialization. The purpose is to reduce the places between UI thread
     * and GL thread that uses the same reference.
     * @param glView
     */
    public static void setGLSurfaceView(GLSurfaceView glView) {
        RenderDecision.glView = glView;
        // The render mode is read from the view only here. A later mode change on the view is not
        // seen by needsRender.
        renderMode = glView.getRenderMode();
    }

    /**
     * Call upon onDestroy of the GL view
     */
    public static void clearReferneceToGLSurfaceView() {
        RenderDecision.glView = null;
    }

    public static void needsRender() {
        // Local copy, so the null check and requestRender use the same view even if it is cleared
        // concurrently.
        GLSurfaceView localGlView = glView;
        // In continuous mode frames are drawn anyway, so nothing is requested.
        if(localGlView != null && renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
           localGlView.requestRender();
        }
    }
}
