/*
 * Applies a key-level difference one object at a time. Both key lists are grouped by the object id
 * that the encoding reads from each key, and the store receives one call per id with that object's
 * added and removed keys.
 */
package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.UUID;

public final class SyncHelpers {
    private SyncHelpers() {
    }

    /**
     * Receives the keys that a difference adds to and removes from one object.
     */
    public interface ObjectStore {
        void updateObject(UUID objectId, Iterable<SyncKey> keysAdded, Iterable<SyncKey> keysRemoved);
    }

    /**
     * Groups the keys by the object they belong to, and hands each object's keys to {@code store}
     * in one call.
     */
    public static void applyDifference(final TripleEncoding encoding, final ObjectStore store,
                                       final Collection<SyncKey> keysAdded, final Collection<SyncKey> keysRemoved) {
        // Within each id's list, keys keep their input order.
        final ImmutableListMultimap<UUID, SyncKey> added = Multimaps.index(keysAdded, encoding::getObjectId);
        final ImmutableListMultimap<UUID, SyncKey> removed = Multimaps.index(keysRemoved, encoding::getObjectId);
        // The union includes ids that only gained or only lost keys; get returns an empty list,
        // never null, for an id that one side lacks.
        for (final UUID id : Sets.union(added.keySet(), removed.keySet())) {
            store.updateObject(id, added.get(id), removed.get(id));
        }
    }
}
