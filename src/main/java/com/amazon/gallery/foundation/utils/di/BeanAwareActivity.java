/*
 * Binds an activity-scope BeanFactory to an Activity: onCreate initializes it after the
 * superclass, and getBean reads from it. getApplicationBeanFactory casts getApplication, and the
 * cast throws unless the app's Application is a BeanAwareApplication.
 */
package com.amazon.gallery.foundation.utils.di;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity with its own bean factory, initialized with the activity in onCreate, beside the
 * application's. getBean looks in the activity's beans only, getApplicationBean in the
 * application's.
 */
public abstract class BeanAwareActivity extends Activity {

    private final BeanFactory beanFactory;

    public BeanAwareActivity(final BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Beans that init puts are only there after this line, so getBean called before onCreate
        // finds none of them.
        beanFactory.init(this);
    }

    public <T> T getBean(final BeanKey<T> key) {
        return beanFactory.getBean(key);
    }

    public BeanFactory getApplicationBeanFactory() {
        return ((BeanAwareApplication) getApplication()).getBeanFactory();
    }

    public <T> T getApplicationBean(final BeanKey<T> key) {
        return getApplicationBeanFactory().getBean(key);
    }
}
