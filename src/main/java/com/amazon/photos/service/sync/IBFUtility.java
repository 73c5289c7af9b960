/*
 * Converts, in both directions, between the app's Album and Photo model and the SyncFolder and
 * SyncPhoto serialization types used for IBF sync. Object ids travel as strings: toString on the
 * way out, ObjectID.parseString on the way back in.
 */
package com.amazon.photos.service.sync;

import com.amazon.onelens.serialization.SyncFolder;
import com.amazon.onelens.serialization.SyncPhoto;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.metadata.AlbumImpl;
import com.amazon.photos.metadata.PhotoImpl;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

public class IBFUtility {

    @NonNull
    public static SyncFolder albumToFolder(@NonNull final Album album) {
        SyncFolder f = new SyncFolder();
        List<ObjectID> covers = album.getAlbumCoverPhotos();
        // A fresh list is built even when the album has no covers, so coverPhotoIds is never null
        // on the produced folder.
        f.coverPhotoIds = new ArrayList<>();
        for (ObjectID c : covers)
            f.coverPhotoIds.add(c.toString());
        f.id = album.getId().toString();
        f.name = album.getName();
        f.timestamp = album.getModifiedTime();
        return f;
    }

    @NonNull
    public static SyncPhoto photoToIBFPhoto(@NonNull final ObjectID albumId, @NonNull final Photo photo) {
        SyncPhoto p = new SyncPhoto();
        p.height = photo.getHeight();
        p.id = photo.getId().toString();
        p.name = photo.getName();
        p.width = photo.getWidth();
        p.timestamp = photo.getCreatedDate();
        // photos in the root album carry no folder id
        p.folderId = albumId.isRoot() ? null : albumId.toString();
        p.assetHash = photo.getAssetHash();
        return p;
    }

    @NonNull
    public static AlbumImpl folderToAlbum(@NonNull final SyncFolder folder) {
        // Iterates coverPhotoIds directly, so the folder must carry a list, as albumToFolder
        // always sets one.
        final List<String> covers = folder.coverPhotoIds;
        final ArrayList<ObjectID> coverPhotoIds = new ArrayList<>();
        for (String c : covers) {
            coverPhotoIds.add(ObjectID.parseString(c));
        }
        // Each rebuilt album is bound to the cloud metadata database obtained from GlobalScope.
        return new AlbumImpl(GlobalScope.getInstance().createMetadataDB(DataSource.CLOUD),
                ObjectID.parseString(folder.id),
                folder.name,
                coverPhotoIds,
                folder.timestamp);
    }

    @NonNull
    public static PhotoImpl ibfPhotoToPhoto(@NonNull final SyncPhoto photo) {
        // The SyncPhoto's folderId is not read here; the photo is rebuilt from its id, hash, name,
        // size and timestamp only.
        return new PhotoImpl(ObjectID.parseString(photo.id),
                photo.assetHash,
                photo.name,
                photo.width,
                photo.height,
                photo.timestamp);
    }
}
