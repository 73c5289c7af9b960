/*
 * Pairs a field mask with a DAO so that sync code can handle one object kind generically. It loads
 * the stored object, decodes keys into a fresh one, and turns an old/new pair into a database add,
 * update or delete. The unchecked casts rely on the DAO producing objects of type T.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

/**
 * One kind of {@link SyncObject} as {@link ClientSyncContext#applyDifference} handles it: the
 * fields its keys carry, how it is encoded, and its {@link SyncObjectDao}.
 *
 * @param <T> the kind of object
 */
public final class SyncObjectType<T extends SyncObject> {
    private final long fieldMask;
    /**
     * "? super T" lets a DAO for a supertype serve T, as the media DAO does for photos.
     */
    private final SyncObjectDao<? super T> dao;

    SyncObjectType(final long fieldMask, final SyncObjectDao<? super T> dao) {
        this.fieldMask = fieldMask;
        this.dao = dao;
    }

    public long getFieldMask() {
        return fieldMask;
    }

    @SuppressWarnings("unchecked")
    T getObject(final PhotoDatabase db, final UUID id) {
        return (T) dao.get(db, id.toString());
    }

    @SuppressWarnings("unchecked")
    Collection<SyncKey> fromObject(final ProtocolVersion version, final T object) {
        return object.fromObject(version);
    }

    /**
     * @throws DataIntegrityException if the keys of a field conflict
     */
    @SuppressWarnings("unchecked")
    T toObject(final ProtocolVersion version, final UUID id, final HashSet<SyncKey> keys) {
        // A fresh object on every call, so no field carries over from an earlier decode.
        final T object = (T) dao.newObject();
        object.toObject(version, keys, id);
        return object;
    }

    /**
     * Adds, updates or deletes the object, by which of the two values is null.
     */
    void updateObject(final PhotoDatabase db, final UUID id, final T oldValue, final T newValue) {
        final String key = id.toString();
        // When both values are null, nothing happens.
        if (oldValue == null) {
            if (newValue != null) {
                dao.add(db, key, newValue);
            }
        } else if (newValue == null) {
            dao.delete(db, key);
        } else {
            dao.update(db, key, oldValue, newValue);
        }
    }
}
