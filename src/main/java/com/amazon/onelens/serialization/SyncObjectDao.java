/*
 * Storage adapter for one kind of sync object: newObject supplies an empty instance to decode
 * into, and the other methods forward to the database under the object's id string.
 */
package com.amazon.onelens.serialization;

/**
 * Reads and writes the objects of one kind in a {@link PhotoDatabase}.
 *
 * @param <T> the kind of object
 */
public abstract class SyncObjectDao<T extends SyncObject<T>> {
    /**
     * @return a new, empty object to decode keys into
     */
    abstract T newObject();

    abstract T get(PhotoDatabase db, String id);

    abstract void add(PhotoDatabase db, String id, T newValue);

    abstract void update(PhotoDatabase db, String id, T oldValue, T newValue);

    abstract void delete(PhotoDatabase db, String id);
}
