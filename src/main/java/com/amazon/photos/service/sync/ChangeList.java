/*
 * Collects, for one data source, the ids of touched albums sorted into four kinds of change. The
 * constructor gives every kind its own insertion-ordered set, so add and the getters never find a
 * missing entry. Every access to the sets is synchronized, and the getters return new sets, so a
 * caller can iterate while others keep adding.
 */
package com.amazon.photos.service.sync;

import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The albums of one data source that a change to the metadata touched, by kind of change.
 */
public class ChangeList {

    public enum ChangeType {
        /** The album is new. */
        ADDED,
        /** The album's own fields or photos changed on the server. */
        MODIFIED,
        /** The album changed on the device, as when photos were removed from it. */
        UPDATED,
        /** The album is gone. */
        REMOVED
    }

    @NonNull
    private final DataSource dataSource;
    /**
     * A set keeps each id at its first insertion position, and one id may appear under several
     * kinds at once.
     */
    private final Map<ChangeType, Set<ObjectID>> changes = new EnumMap<>(ChangeType.class);

    public ChangeList(@NonNull final DataSource dataSource) {
        this.dataSource = dataSource;
        for (final ChangeType type : ChangeType.values()) {
            changes.put(type, new LinkedHashSet<ObjectID>());
        }
    }

    @NonNull
    public DataSource getDataSource() {
        return dataSource;
    }

    public synchronized void add(@NonNull final ObjectID id, @NonNull final ChangeType type) {
        // Adding an id already listed for this kind changes nothing, not even its position.
        changes.get(type).add(id);
    }

    /**
     * @return a copy of the ids with this kind of change, in the order they were added.
     */
    @NonNull
    public synchronized Set<ObjectID> getChangeListForType(@NonNull final ChangeType type) {
        return new LinkedHashSet<>(changes.get(type));
    }

    /**
     * @return the ids with any of these kinds of change, each once.
     */
    @NonNull
    public synchronized Collection<ObjectID> getChangeListForTypes(@NonNull final ChangeType... types) {
        // Follows the order of the types given, then insertion order: for REMOVED, ADDED an id in
        // both appears once, at its REMOVED position; no types gives an empty set.
        final Set<ObjectID> ids = new LinkedHashSet<>();
        for (final ChangeType type : types) {
            ids.addAll(changes.get(type));
        }
        return ids;
    }

    @Override
    public synchronized String toString() {
        return "ChangeList [" + dataSource + ": " + changes + "]";
    }
}
