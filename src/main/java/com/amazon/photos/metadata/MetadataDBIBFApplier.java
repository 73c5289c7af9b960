/*
 * Replays IBF sync changes onto the local metadata database and records which albums changed. As a
 * PhotoDatabase, its getters read current folders and photos through MetadataDBImpl. Its add,
 * update and delete callbacks write through the photo and album helpers that the caller supplies.
 * Each write sets updatedDatabase and adds the sync album to modifiedAlbums as MODIFIED, plus
 * entries for any folders it touched, so the caller can read both afterwards.
 */
package com.amazon.photos.metadata;

import com.amazon.onelens.serialization.PhotoDatabase;
import com.amazon.onelens.serialization.SyncFolder;
import com.amazon.onelens.serialization.SyncPhoto;
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.service.sync.ChangeList;
import com.amazon.photos.service.sync.IBFUtility;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Applies IBF folder and photo changes to the metadata database and records the modified albums.
 */
@ParametersAreNonnullByDefault
public class MetadataDBIBFApplier implements PhotoDatabase {

    private static final String TAG = "MetadataDBIBFApplier";

    private final PhotoSQLHelper photoHelper;
    private final AlbumSQLHelper albumHelper;
    private final MetadataDBImpl metadataDB;
    private boolean updatedDatabase = false;
    private final ChangeList modifiedAlbums;
    /**
     * The album whose sync produced these changes; every write callback marks it MODIFIED.
     */
    private final ObjectID syncAlbumId;

    /**
     * The last album updatePhoto looked up, kept so that a run of photos in one album needs a
     * single lookup. It is fetched again when the album id changes.
     */
    @CheckForNull
    private Album photoAlbum;


    public MetadataDBIBFApplier(ObjectID albumId, PhotoSQLHelper photoHelper, AlbumSQLHelper albumHelper, MetadataDBImpl metadataDB) {
        this.photoHelper = photoHelper;
        this.albumHelper = albumHelper;
        this.metadataDB = metadataDB;
        this.modifiedAlbums = new ChangeList(DataSource.CLOUD);
        this.syncAlbumId = albumId;
        this.photoAlbum = null;
    }

    public boolean updatedDatabase() {
        return updatedDatabase;
    }

    public ChangeList getModifiedAlbums() {
        return modifiedAlbums;
    }

    @Override
    @CheckForNull
    public SyncFolder getFolder(String id) {
        // The id goes through parseStringNullAsRoot here, while getPhoto uses parseString.
        Album album = metadataDB.getAlbum(ObjectID.parseStringNullAsRoot(id));
        SyncFolder folder = null;

        if (album != null) {
            folder = IBFUtility.albumToFolder(album);
        }
        Log.v(TAG, "getting Folder " + id + "  From Database, status: " + ((folder == null) ? "NO ENTRY" : "SUCCESS"));
        return folder;
    }

    @Override
    @CheckForNull
    public SyncPhoto getPhoto(String id) {
        Photo photo = metadataDB.getPhoto(ObjectID.parseString(id), true);
        ObjectID albumId;

        SyncPhoto syncPhoto = null;
        // A photo is returned only when both its row and an album for it are found; otherwise null
        // is returned, the same as for a missing photo.
        if (photo != null && (albumId = metadataDB.getAlbumIdForPhoto(photo.getId())) != null) {
            syncPhoto = IBFUtility.photoToIBFPhoto(albumId, photo);
        }
        Log.v(TAG, "getting Photo " + id + "  From Database, status: " + ((syncPhoto == null) ? "NO ENTRY" : "SUCCESS"));
        return syncPhoto;
    }

    @Override
    public void updateFolder(String id, @NonNull SyncFolder oldFolder, @NonNull SyncFolder newFolder) {
        Log.v(TAG, "updating folder " + newFolder.name);
        // The new folder is converted to an album and written with revision 0; oldFolder is not
        // read.
        albumHelper.updateAlbum(IBFUtility.folderToAlbum(newFolder), 0L);
        modifiedAlbums.add(ObjectID.parseString(newFolder.id), ChangeList.ChangeType.MODIFIED);
        modifiedAlbums.add(syncAlbumId, ChangeList.ChangeType.MODIFIED);
        this.updatedDatabase = true;
    }

    @Override
    public void updatePhoto(String id, SyncPhoto oldPhoto, @NonNull SyncPhoto newPhoto) {
        Log.v(TAG, "updating photo " + newPhoto.name);

        Photo photo = IBFUtility.ibfPhotoToPhoto(newPhoto);
        ObjectID albumId = ObjectID.parseStringNullAsRoot(newPhoto.folderId);
        // The photo row is updated, and then its link to the album from folderId is inserted or
        // updated.
        photoHelper.updatePhoto(photo, false);
        photoHelper.insertOrUpdatePhotoToAlbum(albumId, photo, 0L);

        // Example: three updates for photos in album X fetch X once, and an update for album Y
        // then fetches Y. A failed lookup leaves the cache null, so the next call looks up again.
        if (photoAlbum == null || !photoAlbum.getId().equals(albumId)) {
            photoAlbum = metadataDB.getAlbum(albumId);
        }

        ObjectID photoId = ObjectID.parseStringNullAsRoot(newPhoto.id);
        // When the updated photo is one of that album's cover photos, the root album is also
        // marked MODIFIED.
        if (photoAlbum != null && photoAlbum.getAlbumCoverPhotos().contains(photoId)) {
            modifiedAlbums.add(ObjectID.getRoot(), ChangeList.ChangeType.MODIFIED);
        }
        modifiedAlbums.add(syncAlbumId, ChangeList.ChangeType.MODIFIED);
        this.updatedDatabase = true;
    }

    @Override
    public void deleteFolder(String id) {
        Log.v(TAG, "deleting folder " + id);
        // The deleted folder is recorded as REMOVED and the sync album as MODIFIED.
        albumHelper.deleteAlbum(ObjectID.parseString(id));
        modifiedAlbums.add(ObjectID.parseString(id), ChangeList.ChangeType.REMOVED);
        modifiedAlbums.add(syncAlbumId, ChangeList.ChangeType.MODIFIED);
        this.updatedDatabase = true;
    }

    @Override
    public void deletePhoto(String id) {
        Log.v(TAG, "deleting photo " + id);
        // Only the sync album is recorded; no entry is added for the album the photo belonged to.
        photoHelper.removePhoto(ObjectID.parseString(id));
        modifiedAlbums.add(syncAlbumId, ChangeList.ChangeType.MODIFIED);
        this.updatedDatabase = true;
    }

    @Override
    public void addFolder(String id, @NonNull SyncFolder newFolder) {
        Log.v(TAG, "adding folder " + newFolder.name);
        albumHelper.insertAlbum(IBFUtility.folderToAlbum(newFolder), 0L);

        // The new folder is recorded as ADDED.
        modifiedAlbums.add(ObjectID.parseString(newFolder.id), ChangeList.ChangeType.ADDED);
        modifiedAlbums.add(syncAlbumId, ChangeList.ChangeType.MODIFIED);
        this.updatedDatabase = true;
    }

    @Override
    public void addPhoto(String id, @NonNull SyncPhoto newPhoto) {
        Log.v(TAG, "adding photo " + newPhoto.name);

        Photo photo = IBFUtility.ibfPhotoToPhoto(newPhoto);
        ObjectID albumId = ObjectID.parseStringNullAsRoot(newPhoto.folderId);

        // Uses insert-or-update rather than a plain insert, so adding a photo whose row already
        // exists updates that row. Unlike updatePhoto, this makes no cover photo check.
        photoHelper.insertOrUpdatePhoto(photo, false);
        photoHelper.insertOrUpdatePhotoToAlbum(albumId, photo, 0L);

        modifiedAlbums.add(syncAlbumId, ChangeList.ChangeType.MODIFIED);
        this.updatedDatabase = true;
    }
}
