/*
 * Records metrics under the simple name of a class given once at construction, passing each enum
 * constant's name to the shared Profiler as the event. The shorter overloads pass a null extra
 * tag. newTimer hands out a Timer that reports back through trackTimer of this same object.
 */
package com.amazon.gallery.foundation.metrics;

/**
 * Records a component's metrics through the app's profiler, under the component's class name.
 */
public class ComponentProfiler {

    private final Profiler profiler;
    private final String component;

    public ComponentProfiler(Profiler profiler, Class<?> component) {
        this.profiler = profiler;
        // getSimpleName drops the package, so same-named classes in different packages report
        // under one component.
        this.component = component.getSimpleName();
    }

    public void trackEvent(Enum<?> event) {
        trackEvent(event, null);
    }

    public void trackEvent(Enum<?> event, String extraTag) {
        profiler.trackEvent(component, event.name(), extraTag);
    }

    public void trackTimer(Enum<?> event, long timeMs) {
        trackTimer(event, timeMs, null);
    }

    public void trackTimer(Enum<?> event, long timeMs, String extraTag) {
        profiler.trackTimer(component, event.name(), timeMs, extraTag);
    }

    /**
     * A timer that records the event's time when stopped.
     */
    public Timer newTimer(Enum<?> event) {
        // Each call makes a new Timer, so separate runs of one event can be timed at the same
        // time.
        return new Timer(this, event);
    }
}
