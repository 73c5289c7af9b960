package com.amazon.gallery.foundation.gfx;

/**
 * This class listens for a shared OpenGL context and uses it asynchronously to
 * create default textures that can be re-used across our application
 */
public final class DefaultTextureFactory implements EGLContextPreservingFactory.SharedContextListener {

    private final GLThreadFactory.GLRunnable defaultTextureLoader;

    /**
     * Constructor
     *
     * @param defaultTextureLoader GLRunnable to use to create and load default textures
     */
    public DefaultTextureFactory(GLThreadFactory.GLRunnable defaultTextureLoader) {
        this.defaultTextureLoader = defaultTextureLoader;
    }

    /**
     * Runs on every shared context creation, so a replaced shared context gets a fresh loader
     * thread and fresh default textures.
     */
    @Override
    public final void onSharedGLContextCreated(GLThreadFactory glThreadFactory) {
        // Launch the thread to start loading default textures in the background.
        glThreadFactory.newThread(defaultTextureLoader).start();
    }

    @Override
    public final void onSharedGLContextDestroyed() {
        GfxUtils.onGLContextDestroyed();
    }
}
