/*
 * NavigationMetrics implements this callback to stop its pending navigation timer.
 */
package com.amazon.gallery.framework.gallery.app.gfx;

/**
 * Told by the renderer when every visible image of the scene has loaded.
 */
public interface SceneLoadListener {
    void onSceneLoaded();
}
