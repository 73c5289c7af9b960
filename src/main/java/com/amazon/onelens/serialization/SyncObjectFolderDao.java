/*
 * Binds folders to the database: each operation forwards to PhotoDatabase's folder method with the
 * same id and values, and newObject returns a blank SyncFolder to decode keys into.
 */
package com.amazon.onelens.serialization;

public final class SyncObjectFolderDao extends SyncObjectDao<SyncFolder> {
    @Override
    SyncFolder newObject() {
        return new SyncFolder();
    }

    @Override
    SyncFolder get(final PhotoDatabase db, final String id) {
        return db.getFolder(id);
    }

    @Override
    void add(final PhotoDatabase db, final String id, final SyncFolder newValue) {
        db.addFolder(id, newValue);
    }

    @Override
    void update(final PhotoDatabase db, final String id, final SyncFolder oldValue, final SyncFolder newValue) {
        db.updateFolder(id, oldValue, newValue);
    }

    @Override
    void delete(final PhotoDatabase db, final String id) {
        db.deleteFolder(id);
    }
}
