/*
 * Fills an object's @Inject fields by reflection. It walks the object's class and each superclass
 * in turn, asks provide for a value for every annotated field's declared type, and writes that
 * value even into private fields. Device interfaces always get a new Thor implementation. Any
 * other type gets the first of the caller's beans that is an instance of it. A field nothing fits
 * is left as it was.
 */
package com.amazon.gallery.framework.kindle.amazon;

import android.content.Context;

import com.amazon.gallery.foundation.ui.contextmenu.ContextMenuFactory;
import com.amazon.gallery.framework.kindle.video.GalleryMediaControllerFactory;
import com.amazon.gallery.thor.dagger.ThorBadgeableCoverViewFactory;
import com.amazon.gallery.thor.dagger.ThorContextMenuFactory;
import com.amazon.gallery.thor.dagger.ThorMediaControllerFactory;
import com.amazon.gallery.thor.dagger.ThorNoWifiDialogFactory;
import com.amazon.gallery.thor.dagger.ThorResourceFactory;
import com.amazon.gallery.thor.dagger.ThorScreenModeManager;
import com.amazon.gallery.thor.dagger.ThorSoftkeyBarManagerFactory;
import com.amazon.gallery.thor.dagger.ThorToggleFactory;

import java.lang.reflect.Field;

import javax.inject.Inject;

/**
 * Fills the @Inject fields of an object, private ones and those of its superclasses too, with
 * this device's implementations of the framework's device interfaces, or else with the first of
 * the given beans that fits.
 */
public final class KindleFrameworkDependencyInjector {
    private KindleFrameworkDependencyInjector() {
    }

    public static void inject(Object target, Object... beans) {
        // Declared fields of superclasses are visited too, so inherited @Inject fields are filled.
        // The loop stops after Object, whose superclass is null.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class)) {
                    final Object value = provide(field.getType(), target, beans);
                    // A null from provide leaves the field's current value in place, so unmatched
                    // fields are skipped rather than cleared.
                    if (value != null) {
                        // Lifts the access check so that private and protected fields can be set.
                        field.setAccessible(true);
                        try {
                            field.set(target, value);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException("Can't inject " + field, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * A new implementation of the type, else the first bean of the type, or null.
     */
    private static Object provide(Class<?> type, Object target, Object[] beans) {
        if (type == BadgeableCoverViewFactory.class) {
            return new ThorBadgeableCoverViewFactory();
        } else if (type == SoftkeyBarManagerFactory.class) {
            return new ThorSoftkeyBarManagerFactory();
        } else if (type == NoWifiDialogFactory.class) {
            return new ThorNoWifiDialogFactory();
        } else if (type == ScreenModeManager.class) {
            return new ThorScreenModeManager();
        } else if (type == GalleryMediaControllerFactory.class) {
            return new ThorMediaControllerFactory();
        } else if (type == ContextMenuFactory.class) {
            return new ThorContextMenuFactory();
        } else if (type == ToggleFactory.class) {
            return new ThorToggleFactory();
        } else if (type == GalleryResourceFactory.class) {
            // The resource factory needs Resources, so the target must be a Context whenever it
            // declares this field; any other target throws ClassCastException here.
            return new ThorResourceFactory(((Context) target).getResources());
        }
        // Beans are tried in the order given. Two beans that both fit the type resolve to the
        // earlier one, and none fitting yields null.
        for (Object bean : beans) {
            if (type.isInstance(bean)) {
                return bean;
            }
        }
        return null;
    }
}
