/*
 * Runs GLRunnable work on dedicated threads, each owning an EGL context and a 1 by 1 off-screen
 * pbuffer surface, because a context must be made current with a surface before GL calls work.
 * Contexts come from the supplied context factory, so with EGLContextPreservingFactory they share
 * objects with the on-screen renderer. Each thread initializes the display, creates the context,
 * then creates and binds the surface. It runs the work and tears everything down in reverse order
 * inside finally blocks.
 */
package com.amazon.gallery.foundation.gfx;

import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.amazon.gallery.foundation.utils.log.GLogger;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLThreadFactory {

    private static final String TAG = GLThreadFactory.class.getName();
    /**
     * Static and shared by all factories, so thread names stay unique: the first thread is
     * CustomGLThread-1, the next CustomGLThread-2.
     */
    private static final AtomicInteger glThreadCounter = new AtomicInteger(0); // ThreadFactory naming convention

    private final EGLConfig mEglConfig;
    private final GLSurfaceView.EGLContextFactory mContextFactory;

    public GLThreadFactory(GLSurfaceView.EGLContextFactory contextFactory, EGLConfig eglConfig)
    {
        mContextFactory = contextFactory;
        mEglConfig = eglConfig;
    }

    /**
     * The surface is 1 by 1 because it only serves as the current surface for the context.
     */
    private static final int[] PIXEL_BUFFER_SURFACE_ATTR_LIST = new int[] {
        EGL10.EGL_HEIGHT, 1,
        EGL10.EGL_WIDTH, 1,
        EGL10.EGL_NONE
    };

    /**
     * The Runnable that must be implemented to run on the GLThread.
     *
     */
    public interface GLRunnable
    {
        void run(GL10 gl10);
    }

    /**
     * Returns a new GL-enabled thread. The thread's {@code run} method is invoked when
     * {@link java.lang.Thread#start() start()} is called.
     *
     * @param glRunnable the object whose {@code run} method is invoked
     * @return the new thread
     */
    public final Thread newThread(GLRunnable glRunnable) {
        // The thread is returned unstarted; the runnable executes on it only after the caller
        // calls start.
        return new GLThread(glRunnable, "CustomGLThread-" + glThreadCounter.incrementAndGet());
    }

    /**
     * A GL thread that can be used asynchronously to perform GL commands.
     */
    private final class GLThread extends Thread
    {
        private final GLRunnable glRunnable;

        private GLThread(GLRunnable glRunnable, String theadName)
        {
            super(theadName);

            this.glRunnable = glRunnable;
        }

        @Override
        public final void run()
        {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay eglDisplay = egl.eglGetDisplay(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY));
            if (eglDisplay == EGL10.EGL_NO_DISPLAY)  {
                throw new RuntimeException("Failed to get an EGLDisplay.");
            }

            int[] version = new int[2];
            // The flag records whether eglInitialize succeeded and later decides whether
            // eglTerminate runs. On failure the thread logs and carries on rather than throwing.
            boolean terminateSuccess = egl.eglInitialize(eglDisplay, version);
            if (!terminateSuccess) {
                GLogger.e(TAG, "eglInitialize failed when running GLThread: %s",
                          GLUtils.getEGLErrorString(egl.eglGetError()));
            }

            // eglGetError is read right after creation, so a bad-context error from this call is
            // caught by the check below.
            EGLContext eglContext = mContextFactory.createContext(egl, eglDisplay, mEglConfig);
            int errorCode = egl.eglGetError();

            // Throws before any cleanup block is entered, so only the display is terminated on this path.
            if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT || errorCode == EGL10.EGL_BAD_CONTEXT) {
                if (terminateSuccess) {
                    egl.eglTerminate(eglDisplay);
                }
                throw new RuntimeException("Failed to create an EGL context: " + GLUtils.getEGLErrorString(errorCode));
            }

            try {
                // A failure here throws inside the outer try, so the finally below still destroys
                // the context and terminates the display.
                EGLSurface pixelBufferSurface = egl.eglCreatePbufferSurface(eglDisplay, mEglConfig,
                        PIXEL_BUFFER_SURFACE_ATTR_LIST);
                if (pixelBufferSurface == null || pixelBufferSurface == EGL10.EGL_NO_SURFACE) {
                    throw new RuntimeException("Can't create GL surface " + GLUtils.getEGLErrorString(egl.eglGetError()));
                }
                try {
                    // Binding the context with the pbuffer as both draw and read surface makes it
                    // current on this thread, which the runnable's GL calls need.
                    if (!egl.eglMakeCurrent(eglDisplay, pixelBufferSurface, pixelBufferSurface, eglContext)) {
                        throw new RuntimeException("Can't make GL context and view current " +
                                GLUtils.getEGLErrorString(egl.eglGetError()));
                    }

                    GL gl = eglContext.getGL();
                    // Any exception from the runnable passes through both finally blocks after
                    // cleanup and ends the thread.
                    glRunnable.run((GL10) gl);
                } finally {
                    // The surface is destroyed before the context, and the display is terminated
                    // last.
                    boolean destroySurfaceSuccess = egl.eglDestroySurface(eglDisplay, pixelBufferSurface);
                    if (!destroySurfaceSuccess) {
                        GLogger.e(TAG, "eglDestroySurface failed when running GLThread: %s",
                                GLUtils.getEGLErrorString(egl.eglGetError()));
                    }
                }
            } finally {
                // Goes back through the factory, which for EGLContextPreservingFactory also checks
                // for a lost shared context and unbinds the current context.
                mContextFactory.destroyContext(egl, eglDisplay, eglContext);

                if (terminateSuccess && !egl.eglTerminate(eglDisplay)) {
                    GLogger.e(TAG, "eglTerminate failed when running GLThread: %s",
                              GLUtils.getEGLErrorString(egl.eglGetError()));
                }
            }
        }
    }
}
