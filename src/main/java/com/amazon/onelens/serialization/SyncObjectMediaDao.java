/*
 * Binds media objects to the photo methods of PhotoDatabase, and creates a blank SyncPhoto when
 * keys are decoded.
 */
package com.amazon.onelens.serialization;

/**
 * Media are stored as photos: {@link PhotoDatabase} keeps no other kind.
 */
public final class SyncObjectMediaDao extends SyncObjectDao<SyncMedia> {
    @Override
    SyncMedia newObject() {
        // Returning a SyncPhoto is what lets the casts below succeed for objects that
        // SyncObjectType decodes.
        return new SyncPhoto();
    }

    @Override
    SyncMedia get(final PhotoDatabase db, final String id) {
        return db.getPhoto(id);
    }

    @Override
    void add(final PhotoDatabase db, final String id, final SyncMedia newValue) {
        // A SyncMedia that is not a SyncPhoto fails this cast with ClassCastException.
        db.addPhoto(id, (SyncPhoto) newValue);
    }

    @Override
    void update(final PhotoDatabase db, final String id, final SyncMedia oldValue, final SyncMedia newValue) {
        db.updatePhoto(id, (SyncPhoto) oldValue, (SyncPhoto) newValue);
    }

    @Override
    void delete(final PhotoDatabase db, final String id) {
        db.deletePhoto(id);
    }
}
