/*
 * Immutable string-backed keys that name sync tasks: fixed keys for the app, all, tag list and
 * database update syncs, plus one per tag built from the tag id's text. Equality and hashing use
 * only that string, so two keys made separately for the same tag id are equal.
 */
package com.amazon.gallery.framework.network.http.senna.sync.manager;

import com.amazon.gallery.framework.model.ObjectID;

public final class SyncKey {
    public static final SyncKey APP = new SyncKey("APP");
    public static final SyncKey ALL = new SyncKey("ALL");
    public static final SyncKey TAG_LIST = new SyncKey("TAG_LIST");
    public static final SyncKey DB_UPDATE = new SyncKey("DB_UPDATE");

    private final String key;

    private SyncKey(final String key) {
        this.key = key;
    }

    private SyncKey(final ObjectID tagId) {
        this(tagId.toString());
    }

    public static SyncKey createForTag(final ObjectID tagId) {
        return new SyncKey(tagId);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncKey syncKey = (SyncKey) o;

        return key.equals(syncKey.key);

    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }

    @Override
    public final String toString() {
        return key;
    }
}
