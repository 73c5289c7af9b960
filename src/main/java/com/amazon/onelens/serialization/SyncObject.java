/*
 * Contract for an object that turns into sync keys and back. fromObject emits the keys of the
 * fields a protocol version carries, toObject fills the fields from keys, and getDao names the
 * storage for the object's kind. The self-referential type bound ties each object to the DAO of
 * its own kind.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;

import java.util.Collection;
import java.util.UUID;

/**
 * An object that is synchronized as a set of {@link SyncKey}s, one or more per field.
 *
 * @param <T> the type whose {@link SyncObjectDao} stores it
 */
public interface SyncObject<T extends SyncObject<T>> {
    SyncObjectDao<T> getDao();

    /**
     * @return the bits of the {@link SyncField}s this object is made of
     */
    long getFieldMask();

    /**
     * Sets every field of this object from those of {@code keys} that belong to {@code id}.
     *
     * @throws DataIntegrityException if the keys of a field conflict
     */
    void toObject(ProtocolVersion version, Iterable<SyncKey> keys, UUID id);

    /**
     * @return the keys of every field of this object that {@code version} carries
     */
    Collection<SyncKey> fromObject(ProtocolVersion version);
}
