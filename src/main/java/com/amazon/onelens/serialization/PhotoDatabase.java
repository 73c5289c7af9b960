/*
 * Gives the sync code read and write access to stored folders and photos, each addressed by its id
 * string: one getter per kind, plus add, update and delete, where update receives both the stored
 * object and its replacement.
 */
package com.amazon.onelens.serialization;

/**
 * The local store of folders and photos that {@link ClientSyncContext#applyDifference} brings
 * into sync with the server. Ids are UUID strings; a getter returns null for an unknown id.
 */
public interface PhotoDatabase {
    SyncFolder getFolder(String id);

    SyncPhoto getPhoto(String id);

    void addFolder(String id, SyncFolder newFolder);

    void addPhoto(String id, SyncPhoto newPhoto);

    void updateFolder(String id, SyncFolder oldFolder, SyncFolder newFolder);

    void updatePhoto(String id, SyncPhoto oldPhoto, SyncPhoto newPhoto);

    void deleteFolder(String id);

    void deletePhoto(String id);
}
