package com.amazon.photos.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.R;
import com.amazon.photos.metadata.MetadataDB;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * An abstraction of an Album.
 */
public abstract class Album implements Metadata, Parcelable {

    /**
     * Get the list of Photo's in this album
     */
    @NonNull
    public List<Photo> getPhotos() {
        return getMetadataDB().getAlbumPhotos(getId());
    }

    /**
     * Get the list of Album's in this Album
     */
    @NonNull
    public List<Album> getSubAlbums() {
        return getMetadataDB().getSubAlbums(getId());
    }

    /**
     * Get the modification time of this album
     */
    public abstract long getModifiedTime();

    /**
     * Get the AlbumID of the cover photos for this Album
     */
    @NonNull
    public abstract List<ObjectID> getAlbumCoverPhotos();

    /**
     * Set the cover photos for this album.
     *
     * @param objectIds ObjectIDs of the new cover photos.
     */
    public abstract void setAlbumCoverPhotos(List<ObjectID> objectIds);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    /**
     * Get the display name of this album.
     *
     * @return the display name.
     */
    @Override
    @NonNull
    public String getDisplayName() {
        String albumName = getName();
        // isEmpty treats null and empty names alike, so both fall back to the localized default
        // name.
        if (StringUtils.isEmpty(albumName)) {
            albumName = GlobalScope.getInstance().createContext()
                    .getString(R.string.adrive_photosclient_fire_your_clouddrive);
        }
        return albumName;
    }

    /**
     * Get similar albums to this album.
     *
     * @return List of similar albums
     */
    @NonNull
    public abstract List<Album> getSimilarAlbums();

    /**
     * Get similar albums to this album.
     *
     * @return List of up to six neighbouring albums on each side of this album among the root album's sub-albums
     */
    @NonNull
    protected List<Album> getSimilarAlbums(MetadataDB db) {
        // Each side takes at most CAROUSEL_SIZE * 3 = 6 neighbours.
        final int CAROUSEL_SIZE = 2;
        final Album rootAlbum = db.getRootAlbum();
        final List<Album> albums =  rootAlbum.getSubAlbums();
        // A null sub-album list counts as zero, which skips the loop and returns an empty list.
        int albumsCount = albums == null ? 0 : albums.size();
        int albumsLeft, albumsRight;
        List<Album> similarAlbums = new ArrayList<>();

        for (int albumIndex = 0; albumIndex < albumsCount; albumIndex++) {
            // Example: 10 sub-albums with this album at index 2 gives albumsLeft = min(6, 2) = 2
            // and albumsRight = min(6, 7) = 6, so 8 albums.
            albumsLeft = Math.min(CAROUSEL_SIZE * 3, albumIndex);
            albumsRight = Math.min(CAROUSEL_SIZE * 3, albumsCount - albumIndex - 1);
            // Matching uses equals; if this album is not among the root's sub-albums the result
            // stays empty.
            if (albums.get(albumIndex).equals(this)) {
                // Preceding albums nearest first, then following albums nearest first
                for (int i = 0; i < albumsLeft; i++) {
                    similarAlbums.add(albums.get(albumIndex - i - 1));
                }
                for (int j = 0; j < albumsRight ; j++) {
                    similarAlbums.add(albums.get(albumIndex + j + 1));
                }
                break;
            }
        }
        return similarAlbums;
    }

    @NonNull
    protected abstract MetadataDB getMetadataDB();

}
