/*
 * Keeps at most one navigation timer in pending. Each navigation start removes any unfinished
 * timer and starts a fresh one for its event, and onSceneLoaded stops and clears it. Both paths
 * synchronize on this object, so a start and a load cannot interleave.
 */
package com.amazon.gallery.framework.gallery.metrics;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.Timer;
import com.amazon.gallery.framework.gallery.app.gfx.SceneLoadListener;

/**
 * Times a navigation from its start until the scene it leads to has loaded. A new navigation
 * replaces one that has not loaded yet.
 */
public class NavigationMetrics extends ComponentProfiler implements SceneLoadListener {
    private enum MetricsEvent {
        NavigateToCollection,
        NavigateToCamera,
        ScreenRotation
    }

    /**
     * Null when no navigation is being timed. A scene load with nothing pending therefore records
     * nothing, for example the second load that follows a single navigation.
     */
    private Timer pending;

    public NavigationMetrics(Profiler profiler) {
        super(profiler, NavigationMetrics.class);
    }

    public final void onNavigateToCollection() {
        begin(MetricsEvent.NavigateToCollection);
    }

    public final void onNavigateToCamera() {
        begin(MetricsEvent.NavigateToCamera);
    }

    public final void onBeginScreenRotation() {
        begin(MetricsEvent.ScreenRotation);
    }

    private synchronized void begin(MetricsEvent event) {
        if (pending != null) {
            pending.remove();
        }
        pending = newTimer(event);
        pending.start();
    }

    @Override
    public final synchronized void onSceneLoaded() {
        if (pending != null) {
            pending.stop();
            pending = null;
        }
    }
}
