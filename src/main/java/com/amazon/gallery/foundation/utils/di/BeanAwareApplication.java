/*
 * Initializes its BeanFactory once, under the instance lock, from onCreate or from whichever
 * caller of getBeanFactory comes first. Separately, it keeps a list of registered activities under
 * that list's own lock, and clearAllActivities finishes them.
 */
package com.amazon.gallery.foundation.utils.di;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Application that owns the application-scope bean factory, which it initializes in onCreate, or
 * earlier when a content provider, created before onCreate, asks for it first; it also keeps the activities that register themselves, so that they can all be closed at once.
 */
public abstract class BeanAwareApplication extends Application {

    private final BeanFactory beanFactory;
    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Set to true before init runs, so a call back into getBeanFactory from init on the same
     * thread returns the factory without initializing it again.
     */
    private boolean initialized;

    public BeanAwareApplication(final BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getBeanFactory();
    }

    public synchronized BeanFactory getBeanFactory() {
        if (!initialized) {
            initialized = true;
            beanFactory.init(this);
        }
        return beanFactory;
    }

    public void registerNewActivity(final Activity activity) {
        synchronized (activities) {
            activities.add(activity);
        }
    }

    public void unregisterActivity(final Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    /**
     * Finishes every registered activity. Each leaves the list when it is destroyed.
     */
    public void clearAllActivities() {
        final List<Activity> registered;
        synchronized (activities) {
            // Copies the list under the lock and finishes the activities outside it, so
            // unregisterActivity calls made as activities are destroyed can't change the list
            // being iterated.
            registered = new ArrayList<Activity>(activities);
        }
        for (final Activity activity : registered) {
            activity.finish();
        }
    }
}
