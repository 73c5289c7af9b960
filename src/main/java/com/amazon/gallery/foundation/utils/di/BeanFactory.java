/*
 * Maps keys to beans in a HashMap guarded by the map's own lock. BeanKey doesn't override equals,
 * so a lookup matches only the same key instance.
 */
package com.amazon.gallery.foundation.utils.di;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the beans of one scope: the application's, or one activity's. Subclasses create their
 * beans in init, which runs once the context is ready, and register each under its key with
 * putBean; a key that nothing was put under resolves to null.
 */
public abstract class BeanFactory {

    private final Map<BeanKey<?>, Object> beans = new HashMap<BeanKey<?>, Object>();

    /**
     * Called by the owning BeanAwareApplication or BeanAwareActivity from its onCreate.
     */
    public void init(final Context context) {
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(final BeanKey<T> key) {
        synchronized (beans) {
            // The unchecked cast holds as long as putBean, whose signature ties the bean's type to
            // the key's T, is the only way beans get in.
            return (T) beans.get(key);
        }
    }

    /**
     * Registers the bean under the key, replacing any bean put under it before.
     */
    public <T> void putBean(final BeanKey<T> key, final T bean) {
        synchronized (beans) {
            beans.put(key, bean);
        }
    }
}
