/*
 * Models one MediaStore image bucket as an Album, keyed by the bucket id carried in the low 64
 * bits of its ObjectID. The only query it runs itself, getAlbumCoverPhotos, asks the content
 * resolver for the bucket's earliest-taken image and keeps it only if the file is still on disk.
 * Other metadata work goes through a LocalMetadataDB fetched from GlobalScope. Equality and
 * hashing combine context, id and name.
 */
package com.amazon.photos.local;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Represents all the metadata associated with a local album. */
public class LocalAlbum extends Album {
    private static final String TAG = "LocalAlbum";

    /** {@link ObjectID} of the album. */
    @NonNull private final ObjectID id;

    /**
     * Display name; setName can change it, and it takes part in equals and hashCode.
     */
    private String name;

    /**
     * Supplies the content resolver for cover-photo queries and also takes part in equality.
     */
    private final Context context;

    /**
     * Constructor.
     *
     * @param c the context used to query the media store
     * @param persistentID the PersistentID for this Local Album.
     * @param data the display name of this local album
     */
    public LocalAlbum(@NonNull Context c, long persistentID, @NonNull String data) {
        super();
        this.context = c;
        // The root sentinel value maps to the shared root ObjectID so it compares equal to
        // ObjectID.getRoot(). Any other value becomes a bucket id in the low bits with zero high
        // bits, which callers read back through getLeastSignificantBits.
        this.id =
                persistentID == LocalMetadataDB.ROOT_ALBUM_ID
                        ? ObjectID.getRoot()
                        : new ObjectID(0, persistentID);
        this.name = data;
    }

    /**
     * Holds no resources, so closing does nothing and isClosed always reports false.
     */
    @Override
    public void close() {}

    @NonNull
    @Override
    public ObjectID getId() {
        return this.id;
    }

    @Override
    public long getModifiedTime() {
        // No modification time is tracked for buckets, so every local album reports 0.
        return 0;
    }

    @Override
    @CheckForNull
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public MetadataDB getMetadataDB() {
        // Obtained from GlobalScope on each call rather than stored in the album.
        return GlobalScope.getInstance().createLocalMetadataDB();
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @NonNull
    public List<ObjectID> getAlbumCoverPhotos() {
        long startTime = System.currentTimeMillis();
        // Only one cover photo is wanted; this bound sets both the SQL LIMIT and the loop count.
        int size = 1;

        String[] projection = {
            MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA,
        };
        String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
        // Appending LIMIT to the ORDER BY clause caps the result at one row, the image with the
        // earliest DATE_TAKEN, since the order is ascending.
        String sort = MediaStore.Images.Media.DATE_TAKEN + " LIMIT " + size;
        String[] selectionArgs = {Long.toString(this.getId().getLeastSignificantBits())};
        final Cursor cursor =
                context.getContentResolver()
                        .query(LocalMetadataDB.MEDIASTORE_URI, projection, selection, selectionArgs, sort);
        cursor.moveToFirst();
        int photo_id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int data_id = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        List<ObjectID> photos = new ArrayList<>(size);
        for (int i = 0; i < size && !cursor.isAfterLast(); i++) {
            String data = cursor.getString(data_id);
            // A row whose file no longer exists is skipped, so the list can come back empty even
            // when the bucket has rows.
            if (new File(data).exists()) {
                long id = cursor.getLong(photo_id);
                photos.add(new ObjectID(0, id));
            }
            cursor.moveToNext();
        }
        cursor.close();
        Log.d(
                TAG,
                "getPhotos() returned coverphoto " + (System.currentTimeMillis() - startTime) + " ms");
        return photos;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    @NonNull
    @Override
    public List<Album> getSimilarAlbums() {
        return this.getSimilarAlbums(this.getMetadataDB());
    }

    @Override
    public void setAlbumCoverPhotos(List<ObjectID> coverPhotoIDs) {
        // Covers are always derived from MediaStore, so they cannot be set.
        throw new UnsupportedOperationException();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + context.hashCode();
        result = prime * result + id.hashCode();
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(@CheckForNull Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        LocalAlbum other = (LocalAlbum) obj;
        if (context == null) {
            if (other.context != null) return false;
        } else if (!context.equals(other.context)) return false;
        if (!id.equals(other.id)) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        return true;
    }
}
