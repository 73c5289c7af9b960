/*
 * Supplies GLSurfaceView and GLThreadFactory with EGL contexts that all share objects with one
 * hidden shared context, created lazily on first use. When that shared context appears, each
 * registered listener gets a GLThreadFactory bound back to this factory. Background threads
 * started from it therefore obtain their contexts through createContext and see the same textures.
 * Context loss is detected through eglGetError. Listeners are then told the shared context is
 * gone, and it is rebuilt on the next creation.
 */
package com.amazon.gallery.foundation.gfx;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.amazon.gallery.foundation.utils.log.GLogger;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates and destroys shared EGLContexts.
 */
public class EGLContextPreservingFactory implements GLSurfaceView.EGLContextFactory {
    private static final String TAG = EGLContextPreservingFactory.class.getName();
    /**
     * Requests an OpenGL ES 2 context; the list ends with EGL_NONE, as EGL requires.
     */
    public static final int[] ATTRIB_LIST = new int[] {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
    };

    /**
     * Null until the first createContext call, and null again after a loss or a failed share.
     * Every context made here passes it as the share context.
     */
    private EGLContext sharedContext;
    private List<SharedContextListener> sharedContextListeners = new ArrayList<SharedContextListener>();

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        // Ensures the shared context exists, or is rebuilt after a loss, before it is used as the
        // share parameter below.
        initSharedContext(egl, eglDisplay, eglConfig);

        EGLContext eglContext = egl.eglCreateContext(eglDisplay, eglConfig, sharedContext, ATTRIB_LIST);
        // A null result, EGL_NO_CONTEXT or a bad-context error means the shared context can no
        // longer be shared from. The factory then notifies listeners, drops it, builds a fresh one
        // and retries once, returning the second result as is; GLThread checks what it gets.
        if (eglContext == null || EGL10.EGL_NO_CONTEXT == eglContext
            || egl.eglGetError() == EGL10.EGL_BAD_CONTEXT) {

            GLogger.i(TAG, "Can't create context based on shared one. tid=%d, context=%s, error=%d",
                    Thread.currentThread().getId(), String.valueOf(eglContext), egl.eglGetError());

            notifySharedGLContextDestroyed();
            sharedContext = null;
            initSharedContext(egl, eglDisplay, eglConfig);
            eglContext = egl.eglCreateContext(eglDisplay, eglConfig, sharedContext, ATTRIB_LIST);
        }
        return eglContext;
    }

    private void initSharedContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        checkSharedContext(egl, eglDisplay);
        // sharedContext is assigned before the listeners run, so threads they start find it set
        // and share from it rather than creating another.
        if (sharedContext == null) {
            GLogger.i(TAG, "Shared context is created. tid=%d", Thread.currentThread().getId());
            sharedContext = egl.eglCreateContext(
                    eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, ATTRIB_LIST);
            // The thread factory is built around this factory, so its threads' contexts come back
            // through createContext.
            GLThreadFactory glThreadFactory = new GLThreadFactory(this, eglConfig);
            for (SharedContextListener sharedContextListener : sharedContextListeners) {
                sharedContextListener.onSharedGLContextCreated(glThreadFactory);
            }
        }
    }

    private void checkSharedContext(EGL10 egl, EGLDisplay eglDisplay) {
        // eglGetError reports and clears the calling thread's last EGL error, so a loss is only
        // seen if it is the pending error when this runs.
        if (sharedContext != null && egl.eglGetError() == EGL14.EGL_CONTEXT_LOST) {
            GLogger.i(TAG, "Destroying shared context. tid=%d", Thread.currentThread().getId());
            notifySharedGLContextDestroyed();
            destroyContext(egl, eglDisplay, sharedContext);
            sharedContext = null;
        }
    }

    private void notifySharedGLContextDestroyed() {
        for (SharedContextListener sharedContextListener : sharedContextListeners) {
            sharedContextListener.onSharedGLContextDestroyed();
        }
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay eglDisplay, EGLContext eglContext) {
        // Skipped for the shared context itself, which keeps checkSharedContext's own
        // destroyContext call from looping back into it.
        if (eglContext != sharedContext) {
            checkSharedContext(egl, eglDisplay);
        }

        boolean destroySucceeded = egl.eglDestroyContext(eglDisplay, eglContext);

        if (!destroySucceeded) {
            GLogger.e(TAG, "Destroyed context failed. tid=%d, display: %s context: %s error: %s",
                    Thread.currentThread().getId(), eglDisplay, eglContext, egl.eglGetError());
            GLogger.ex(TAG, "Destroyed context failed", new RuntimeException());
        }

        // Unbinds whatever context is current on this thread on the default display, so the thread
        // keeps no binding to the destroyed context.
        boolean eglMakeCurrentSucceeded = egl.eglMakeCurrent(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY),
                EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (!eglMakeCurrentSucceeded) {
            GLogger.e(TAG, "eglMakeCurrent to EGL_NO_CONTEXT failed: %s", GLUtils.getEGLErrorString(egl.eglGetError()));
        }
    }

    public final void addSharedContextListener(SharedContextListener sharedContextListener) {
        // Uses equals to drop duplicates, so a listener registered twice is notified only once per
        // event.
        if (!sharedContextListeners.contains(sharedContextListener)) {
            sharedContextListeners.add(sharedContextListener);
        }
    }

    public final void clearSharedContextListeners() {
        sharedContextListeners.clear();
    }

    /**
     * This listens for the creation of a shared context amongst all
     * gl threads. It will auto-magically give you a glThreadFactory
     * you can then kick background computation off of.
     */
    public interface SharedContextListener {

        /**
         * This is called once a shared context has been created. NOTE: this occurs
         * on a non-UI thread so be careful!
         *
         * @param glThreadFactory The glThreadFactory to launch background
         */
        void onSharedGLContextCreated(GLThreadFactory glThreadFactory);

        /**
         * This is called once a shared context has been destroyed.
         */
        void onSharedGLContextDestroyed();
    }
}
