/*
 * Collects changed objects under three types, each held in a LinkedHashSet so that duplicates
 * collapse and iteration follows insertion order. addContentsOf moves an object to its new type.
 * addAll replays another list type by type through the same rule. The getters expose either the
 * live sets or a merged copy.
 */
package com.amazon.gallery.framework.data.dao;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The objects that one write added, modified or removed. An object is listed under one type
 * only: the last one recorded, except that a modification of an added object stays an addition.
 */
public class ChangeList<T> {

    public enum ChangeType {
        ADDED,
        MODIFIED,
        REMOVED
    }

    /**
     * EnumMap iterates ADDED, MODIFIED, REMOVED in that order, which addAll, getAllChangeLists and
     * getChangeNumbers all follow.
     */
    private final Map<ChangeType, Set<T>> changes = new EnumMap<ChangeType, Set<T>>(ChangeType.class);

    public ChangeList() {
        for (ChangeType type : ChangeType.values()) {
            changes.put(type, new LinkedHashSet<T>());
        }
    }

    public void addContentsOf(T object, ChangeType type) {
        // Example: recording X as ADDED and then as MODIFIED leaves X under ADDED only, while
        // ADDED then REMOVED moves X to REMOVED.
        if (type == ChangeType.MODIFIED && changes.get(ChangeType.ADDED).contains(object)) {
            return;
        }
        // Removing the object from every set first keeps it under a single type. This depends on
        // the objects' equals and hashCode.
        for (Set<T> set : changes.values()) {
            set.remove(object);
        }
        changes.get(type).add(object);
    }

    public final void addAll(ChangeList<? extends T> other) {
        for (ChangeType type : ChangeType.values()) {
            for (T object : other.getChangeListForType(type)) {
                addContentsOf(object, type);
            }
        }
    }

    /**
     * Returns the live set, so a caller's changes to it change this list.
     */
    public final Set<T> getChangeListForType(ChangeType type) {
        return changes.get(type);
    }

    /**
     * Every object listed, whatever its type.
     */
    public final Set<T> getAllChangeLists() {
        Set<T> all = new LinkedHashSet<T>();
        for (Set<T> set : changes.values()) {
            all.addAll(set);
        }
        return all;
    }

    public final boolean isEmpty() {
        for (Set<T> set : changes.values()) {
            if (!set.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The count of each type, for logs: {ADDED=1, MODIFIED=0, REMOVED=2}.
     */
    public final String getChangeNumbers() {
        Map<ChangeType, Integer> numbers = new EnumMap<ChangeType, Integer>(ChangeType.class);
        for (Map.Entry<ChangeType, Set<T>> entry : changes.entrySet()) {
            numbers.put(entry.getKey(), entry.getValue().size());
        }
        return numbers.toString();
    }
}
