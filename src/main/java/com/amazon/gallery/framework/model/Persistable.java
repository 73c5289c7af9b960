/*
 * Serializable model type whose ObjectID can be read and also assigned after the object exists.
 */
package com.amazon.gallery.framework.model;

import java.io.Serializable;

/**
 * An object stored in the gallery database under an {@link ObjectID}.
 */
public interface Persistable extends Serializable {
    ObjectID getObjectId();

    void setObjectId(ObjectID objectId);
}
