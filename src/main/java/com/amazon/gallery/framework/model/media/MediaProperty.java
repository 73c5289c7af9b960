/*
 * Serializable interface whose name() method every enum constant already supplies.
 */
package com.amazon.gallery.framework.model.media;

import java.io.Serializable;

/**
 * A property that media items can carry and be queried by.
 */
public interface MediaProperty extends Serializable {

    String name();

    /**
     * Reads the name a property's toString gives.
     */
    static MediaProperty fromString(String name) {
        // Resolves only CommonMediaProperty names; an unknown name throws
        // IllegalArgumentException, as Enum.valueOf does.
        return CommonMediaProperty.valueOf(name);
    }
}
