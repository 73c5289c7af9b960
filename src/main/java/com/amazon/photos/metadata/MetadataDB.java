package com.amazon.photos.metadata;

import com.amazon.photos.layout.LayoutSort;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.ImageSize;
import com.amazon.photos.service.sync.ChangeList;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Abstract class for over-arching operations available for managing the data used by queries against the data store.
 */
@ParametersAreNonnullByDefault
public abstract class MetadataDB {

    /**
     * Static, so one observer set is shared by every MetadataDB instance. A set, so registering
     * the same observer twice keeps one entry.
     */
    private static final Set<DatabaseObserver> observerList = Collections.synchronizedSet(new HashSet<>());

    public void registerObserver(DatabaseObserver observer) {
        observerList.add(observer);
    }

    public void notifyObservers(ChangeList changeList) {
        // A synchronized set must still be locked by hand while iterating. The lock is held during
        // the callbacks, so an observer that registers from inside onAlbumsChange would change the
        // set mid-iteration, and other threads block in registerObserver until notification ends.
        synchronized (observerList) {
            for (DatabaseObserver observer : observerList) {
                // Every observer receives every change list; none are filtered.
                observer.onAlbumsChange(changeList);
            }
        }
    }

    public void notifyObservers(Album album, ChangeList.ChangeType changeType) {
        // Wraps a single album change in a list tagged with that album's data source.
        ChangeList changeList = new ChangeList(album.getDataSource());
        changeList.add(album.getId(), changeType);
        notifyObservers(changeList);
    }


    /**
     * Gets the asset for the {@code Photo}.
     * @param photo the {@link Photo} which holds metadata required for retrieving the asset
     * @param size the target {@link ImageSize}
     * @throws BitmapHelper.TrackedBitmapOutOfMemory if the requested asset cannot be retrieved due to memory constraints
     * @return the {@link BitmapHelper.TrackedBitmap} for the requested photo or {@code null}
     */
    public abstract @CheckForNull BitmapHelper.TrackedBitmap getAsset(final Photo photo, final ImageSize size)
            throws BitmapHelper.TrackedBitmapOutOfMemory;

    /**
     * Gets the {@link Album} object for the corresponding {@link ObjectID} if it exists
     *
     * @param id {@link ObjectID} of the album object
     * @return Album object if it exists, null otherwise
     */
    public abstract @CheckForNull Album getAlbum(@NonNull final ObjectID id);

    /**
     * Returns a list of Photos for the specified album.
     *
     * @param albumId the identifier of the album whose Photos should be returned
     * @return a list of Photo objects
     */
    public abstract @NonNull List<Photo> getAlbumPhotos(@NonNull final ObjectID albumId);

    /**
     * Returns the root {@link Album}
     */
    public abstract @NonNull Album getRootAlbum();

    /**
     * Creates an Album for the given source with the given parent
     * @param parent The parent album of the given album
     * @param source the source of the given album
     * @return Album the album returned
     */
    public abstract Album createAlbum(@NonNull ObjectID parent, String source);

    /**
     * Returns a list of Albums corresponding with the given parentAlbum's sub albums
     *
     * @param parentAlbumId the parent's identifier
     * @return a list of Album objects
     */
    public abstract @NonNull List<Album> getSubAlbums(@NonNull final ObjectID parentAlbumId);

    /**
     * Returns a list of Albums corresponding with the given parentAlbum's sub albums
     * @param parentAlbumId the parent's identifier
     * @param layoutSort the sort to apply to the albums
     * @return a list of Album objects
     */
    public abstract @NonNull List<Album> getSubAlbums(@NonNull final ObjectID parentAlbumId, LayoutSort layoutSort);

    /**
     * Gets the {@link Photo} for the corresponding {@link ObjectID} if it exists.
     *
     * @param oid the {@link ObjectID} of the photo
     * @return a {@link Photo} if present, null otherwise.
     */
    public abstract @CheckForNull Photo getPhoto(@NonNull final ObjectID oid);

    /**
     * Deletes the metadata of the given album.
     *
     * @param album the {@link Album} to delete
     */
    public abstract void deleteAlbumMetadata(@NonNull final Album album);

    /**
     * Updates the specific album metadata for the corresponding album object.
     * @param album album containing records to be updated
     */
    public abstract boolean updateAlbumMetadata(@NonNull final Album album);

    public abstract void deletePhotoMetadata(@NonNull final ObjectID albumId, final Photo... photos);

    public abstract void onAccountChanged();
}
