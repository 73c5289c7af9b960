/*
 * Records slideshow input as profiler metric events. The manager calls trackKeyEvent for each
 * key-down and trackTouchEvent for recognized swipes and taps. Each recognized input maps to
 * exactly one private MetricEvent, sent through a ComponentProfiler built around the injected
 * Profiler. Inputs with no mapping are logged or ignored and produce no event.
 */
package com.amazon.gallery.framework.screensaver;

import android.view.KeyEvent;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.log.GLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SlideshowInteractionTracker {

    private static final String TAG = SlideshowInteractionTracker.class.getName();
    private final ComponentProfiler componentProfiler;


    @Inject
    public SlideshowInteractionTracker(
        Profiler profiler) {
        // The wrapper is built once from the injected profiler and this class, and then reused for
        // every tracked event.
        componentProfiler = new ComponentProfiler(profiler, SlideshowInteractionTracker.class);
    }

    public enum TouchEvent {
        Swipe,
        Tap
    }

    /**
     * These names are what reaches the profiler; each tracked D-pad key, the swipe and the tap
     * have one constant apiece.
     */
    private enum MetricEvent {
        SlideshowHurleyRight,
        SlideshowHurleyLeft,
        SlideshowHurleyUp,
        SlideshowHurleyDown,
        SlideshowHurleyCenter,
        SlideshowSwipe,
        SlideshowTap
    }

    /**
     * Only track key events if the action is ACTION_DOWN.
     * Key events where the action is not ACTION_DOWN or the repeat count
     * is > 0 are filtered out, so that a held key counts as a single
     * key click.
     */
    public final void trackKeyEvent(KeyEvent event) {
        if (event.getRepeatCount() > 0 || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        } else {
            MetricEvent metricEvent;
            // Only the five D-pad keys are counted; any other key code is logged at verbose level
            // and dropped before reaching the profiler.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    metricEvent = MetricEvent.SlideshowHurleyUp;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    metricEvent = MetricEvent.SlideshowHurleyDown;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    metricEvent = MetricEvent.SlideshowHurleyLeft;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    metricEvent = MetricEvent.SlideshowHurleyRight;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    metricEvent = MetricEvent.SlideshowHurleyCenter;
                    break;
                default:
                    GLogger.v(TAG, "Unknown key event: %s", event.getKeyCode());
                    return;
            }
            GLogger.v(TAG, "Slideshow Key Event: %s", event.getKeyCode());
            componentProfiler.trackEvent(metricEvent);
        }
    }

    public final void trackTouchEvent(TouchEvent touchEvent) {
        MetricEvent metricEvent;
        switch (touchEvent) {
            case Swipe:
                metricEvent = MetricEvent.SlideshowSwipe;
                break;
            case Tap:
                metricEvent = MetricEvent.SlideshowTap;
                break;
            // Any touch value outside the two cases above is dropped without sending an event.
            default:
                return;
        }
        componentProfiler.trackEvent(metricEvent);
    }
}
