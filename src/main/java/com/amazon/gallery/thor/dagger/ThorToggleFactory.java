package com.amazon.gallery.thor.dagger;

import com.amazon.gallery.framework.kindle.amazon.ToggleFactory;

/**
 * Has no members besides an empty constructor.
 */
public final class ThorToggleFactory implements ToggleFactory {

    public ThorToggleFactory() {
    }
}
