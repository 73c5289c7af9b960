package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for the platform's EGLContext, whose EGL is native code that the JVM lacks. Its
 * EGL creates displays, contexts and surfaces that do nothing and reports every call a success,
 * so that GL threads run their work under Robolectric, where GL calls are no-ops.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                // Dispatch uses the method name alone, so every overload of a name gets the same
                // answer.
                switch (method.getName()) {
                    case "eglGetError":
                        return EGL10.EGL_SUCCESS;
                    case "eglGetDisplay":
                        return new EGLDisplay() { };
                    case "eglCreateContext":
                        return new EGLContext() {
                            @Override
                            public GL getGL() {
                                return null;
                            }
                        };
                    case "eglCreatePbufferSurface":
                        return new EGLSurface() { };
                    default:
                        // Every other boolean method, such as eglMakeCurrent or eglSwapBuffers,
                        // answers true; all remaining methods give null.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
