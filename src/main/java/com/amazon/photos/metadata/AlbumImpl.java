/*
 * A cloud album built either from one metadata database cursor row or directly through a
 * constructor, holding an id, a name, a modified time and at most five cover photo ids. The cover
 * photo and the cover id list are filled lazily: when either is empty, its getter calls
 * fetchCoverPhotos. That method sends a request through NetworkExecutor and, on success, keeps the
 * first returned photo as the cover, replaces the id list, and writes the album and photo metadata
 * back to the cloud metadata database. An atomic flag shared by the getters and the callbacks
 * stops a second fetch from starting while one is pending. Equality and hashing depend only on the
 * id.
 */
package com.amazon.photos.metadata;

import android.database.Cursor;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.service.http.InvalidParameterException;
import com.amazon.photos.service.http.SennaClient;
import com.amazon.photos.service.http.TerminalException;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Represents a photo album that exists in the cloud.
 */
@ParametersAreNonnullByDefault
public class AlbumImpl extends Album {

    private static final String TAG = "AlbumImpl";
    private final ObjectID id;
    private final long modifiedTime;
    /**
     * Holds at most five ids, because both the constructor and setAlbumCoverPhotos keep only the
     * first five. The stored list is a subList view backed by the caller's list.
     */
    private List<ObjectID> coverPhotoIds;
    private String name;
    /**
     * Starts true, but every constructor sets it to false; close and finalize set it back to true.
     */
    private boolean closed = true;
    /**
     * True while a cover fetch is pending. It is set at the start of fetchCoverPhotos and cleared
     * in both callbacks and when the request throws InvalidParameterException.
     */
    private final AtomicBoolean getAlbumCoverPhotoInProgress  = new AtomicBoolean();
    private Photo coverPhoto;

    @Override
    public DataSource getDataSource() {
        return DataSource.CLOUD;
    }

    /**
     * Creates a new {@link AlbumImpl} object
     *
     * @param db the database to operate on
     * @param cursor the cursor to populate the {@link AlbumImpl} object with
     */
    static AlbumImpl create(@NonNull final MetadataDB db, @NonNull final Cursor cursor) {
        // Falls back to the root ObjectID when either half of the id is null in the row.
        ObjectID id = ObjectID.getRoot();
        // Capacity five matches the five cover slot column pairs read below.
        final List<ObjectID> coverPhotoIds = new ArrayList<ObjectID>(5);
        // Each ObjectID is stored as two long columns, a most and a least significant half, and
        // both must be non-null to be used.
        int index = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.OBJECT_ID_MSB
                .getSimpleName());
        int index2 = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.OBJECT_ID_LSB
                .getSimpleName());
        if (!cursor.isNull(index) && !cursor.isNull(index2)) {
            id = new ObjectID(cursor.getLong(index), cursor.getLong(index2));
        }
        // Cover slots one to five are read in order, and a slot with either half null is skipped.
        // The list keeps the order of the filled slots but not their positions: with only slots 1
        // and 3 filled, the list has two elements.
        index = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID1_MSB
                .getSimpleName());
        index2 = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID1_LSB
                .getSimpleName());
        if (!cursor.isNull(index) && !cursor.isNull(index2)) {
            coverPhotoIds.add(new ObjectID(cursor.getLong(index), cursor.getLong(index2)));
        }
        index = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID2_MSB
                .getSimpleName());
        index2 = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID2_LSB
                .getSimpleName());
        if (!cursor.isNull(index) && !cursor.isNull(index2)) {
            coverPhotoIds.add(new ObjectID(cursor.getLong(index), cursor.getLong(index2)));
        }
        index = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID3_MSB
                .getSimpleName());
        index2 = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID3_LSB
                .getSimpleName());
        if (!cursor.isNull(index) && !cursor.isNull(index2)) {
            coverPhotoIds.add(new ObjectID(cursor.getLong(index), cursor.getLong(index2)));
        }
        index = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID4_MSB
                .getSimpleName());
        index2 = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID4_LSB
                .getSimpleName());
        if (!cursor.isNull(index) && !cursor.isNull(index2)) {
            coverPhotoIds.add(new ObjectID(cursor.getLong(index), cursor.getLong(index2)));
        }
        index = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID5_MSB
                .getSimpleName());
        index2 = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.ALBUM_COVER_ID5_LSB
                .getSimpleName());
        if (!cursor.isNull(index) && !cursor.isNull(index2)) {
            coverPhotoIds.add(new ObjectID(cursor.getLong(index), cursor.getLong(index2)));
        }
        // Name and modified timestamp are required; a null in either throws NullPointerException,
        // so no album is built from such a row.
        String name = null;
        index = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.NAME.getSimpleName());
        if (!cursor.isNull(index)) {
            name = cursor.getString(index);
        } else {
            throw new NullPointerException();
        }
        long modifiedTimestamp = 0;
        index = cursor.getColumnIndex(MetadataDBImpl.AlbumColumn.MODIFIED_TIMESTAMP
                .getSimpleName());
        if (!cursor.isNull(index)) {
            modifiedTimestamp = cursor.getLong(index);
        } else {
            throw new NullPointerException();
        }
        Photo coverPhoto = null;
        try {
            // The cover photo is read from the same cursor row. A NullPointerException from that
            // read is swallowed and leaves coverPhoto null, so the first getAlbumCoverPhoto call
            // will start a fetch.
            coverPhoto = PhotoImpl.create(cursor);
        } catch (NullPointerException e) {
        }
        // db is passed on, but the constructor does not store it.
        return new AlbumImpl(db, id, name, coverPhotoIds, modifiedTimestamp, coverPhoto);

    }

    public AlbumImpl(@NonNull final MetadataDB db, @Nonnull final ObjectID id, @NonNull final String name, @NonNull final List<ObjectID> coverPhotoIds,
            final long modifiedTime) {
        // Passes a null cover photo, so the cover is only obtained later through fetchCoverPhotos.
        this(db, id, name, coverPhotoIds, modifiedTime, null);
    }

    public AlbumImpl(@NonNull final MetadataDB db, @Nonnull final ObjectID id, @NonNull final String name, @NonNull final List<ObjectID> coverPhotoIds,
            final long modifiedTime, Photo photo) {
        this.id = id;
        // Math.min caps the list length: seven ids keep indexes 0 to 4, three ids keep all three,
        // and an empty list stays empty.
        this.coverPhotoIds = coverPhotoIds.subList(0, Math.min(5, coverPhotoIds.size()));
        this.name = name;
        this.modifiedTime = modifiedTime;
        this.closed = false;
        this.coverPhoto = photo;
    }

    @Override
    @Nonnull
    public ObjectID getId() {
        return id;
    }

    @Override
    public long getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public List<Album> getSimilarAlbums() {
        // The database comes from getMetadataDB, which asks GlobalScope for it on every call.
        return getSimilarAlbums(getMetadataDB());
    }

    @NonNull
    @Override
    public MetadataDB getMetadataDB() {
        return GlobalScope.getInstance().createCloudMetadataDB();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public int hashCode() {
        // Only the id contributes to the hash, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + id.hashCode();
        return result;
    }

    @Override
    public boolean equals(@CheckForNull final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals an AlbumImpl with
        // the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AlbumImpl other = (AlbumImpl) obj;
        if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public void setName(final String newAlbumName) {
        this.name = newAlbumName;
    }

    public Photo getAlbumCoverPhoto() {
        // Starts a fetch only when there is no cover and no fetch is pending. It then returns
        // whatever coverPhoto holds, which can still be null if the request has not finished or
        // has failed.
        if(coverPhoto == null && !getAlbumCoverPhotoInProgress.get()) {
            fetchCoverPhotos();
        }
        return coverPhoto;
    }

    @Override
    public List<ObjectID> getAlbumCoverPhotos() {
        // Same rule for the id list: an empty list with no pending fetch starts one.
        if (coverPhotoIds.isEmpty() && !getAlbumCoverPhotoInProgress.get()) {
            fetchCoverPhotos();
        }
        return coverPhotoIds;
    }

    @Override
    public void setAlbumCoverPhotos(@NonNull List<ObjectID> photoIds) {
        Log.v(getClass().getName(), "Setting photo cover to " + photoIds);
        // Trims to five the same way the constructor does; this runs after each successful fetch.
        this.coverPhotoIds = photoIds.subList(0, Math.min(5, photoIds.size()));
    }

    /**
     * Asynchronously fetches the cover photos of this album and stores their metadata in the database.
     * @return A Future of a map of album IDs to their cover photos, or null if the request could not be made.
     */
    public Future<Map<ObjectID, List<Photo>>> fetchCoverPhotos() {

        Future<Map<ObjectID, List<Photo>>> getAlbumCoverPhotoRequest = null;
        // Set before the request is built, so getters called meanwhile do not start a second
        // fetch.
        getAlbumCoverPhotoInProgress.set(true);

        final SennaClient sennaClient = GlobalScope.getInstance().createSennaClient();
        try {
            // The Future stays null, and null is returned, when InvalidParameterException is
            // thrown while building or submitting the request.
            getAlbumCoverPhotoRequest = NetworkExecutor.getInstance().executeForeground(sennaClient.getCoverPhoto(getId()),
                    new NetworkExecutor.ResultHandler<Map<ObjectID, List<Photo>>>() {

                        @Override
                        public void onSuccess(final Map<ObjectID, List<Photo>> result) {
                            // The result maps album ids to photo lists; only the list for this
                            // album's id is used.
                            final List<Photo> coverPhotos = result.get(getId());
                            final List<ObjectID> coverPhotoIds = new ArrayList<ObjectID>(coverPhotos.size());
                            boolean first = true;
                            for (Photo p : coverPhotos) {
                                // Only the first returned photo becomes coverPhoto. Every id is
                                // collected in order, and setAlbumCoverPhotos then keeps at most
                                // five.
                                if (first) {
                                    coverPhoto = p;
                                    first = false;
                                }
                                coverPhotoIds.add(p.getId());
                            }
                            setAlbumCoverPhotos(coverPhotoIds);
                            // update the album metadata with the new cover Id list
                            final MetadataDBImpl mdb = GlobalScope.getInstance().createCloudMetadataDB();
                            // Runs after setAlbumCoverPhotos, so the stored album row gets the new
                            // cover id list.
                            mdb.updateAlbumMetadata(AlbumImpl.this, false);
                            // while we still have the photo metadata in hand, store it in mdb
                            mdb.addCoverPhotos(coverPhotos);

                            // Cleared only after both database writes, so getters do not start a
                            // new fetch while the results are being saved.
                            getAlbumCoverPhotoInProgress.set(false);
                        }

                        @Override
                        public void onFailure(final TerminalException cause) {
                            // On failure the existing cover fields stay unchanged. Clearing the
                            // flag lets a later getter call retry.
                            Log.i(TAG, "Error fetching cover photo metadata: %s", cause.getCause());
                            getAlbumCoverPhotoInProgress.set(false);
                        }
                    });
        } catch (final InvalidParameterException e) {
            Log.ex(TAG, e.getMessage(), e);
            getAlbumCoverPhotoInProgress.set(false);
        }

        return getAlbumCoverPhotoRequest;
    }

    @Override
    protected void finalize() {
        // Marks the album closed when it is garbage collected.
        close();
    }
}
