package com.amazon.photos.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.layout.LayoutSort;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.SharedImageStore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 *  A class to get a list of all similar items for an album displayed in a carousel.
 */
@ReturnValuesAreNonnullByDefault
public class SimilarItems {
    /**
     * Carousel lists are built at most MAX_SIMILAR_ALBUMS_PER_ALBUM items long; getMLTItems
     * returns either a full set of that size or an empty one.
     */
    private static final String TAG = "SimilarItems";
    /*
     * Maximum number of items shown in MLT.
     */
    private static final int MAX_SIMILAR_ALBUMS_PER_ALBUM = 12;

    private final Context context;
    private final CMSDB db;

    /**
     * Pixel limits read from dimension resources in the constructor; they bound the size of each
     * cover image file built below. They stay zero until initConstants runs.
     */
    private int CMS_SIMILAR_IMAGE_WIDTH = 0;
    private int CMS_SIMILAR_IMAGE_HEIGHT = 0;

    /**
     * Public constructor.
     *
     * @param context   Context this MLT list is being prepared for
     * @param db        CMS Local DB
     */
    public SimilarItems(Context context, CMSDB db){
        this.context = context;
        this.db = db;
        initConstants();
    }

    /**
     * Holds the album id and cover image file location URI.
     */
    @ParametersAreNonnullByDefault
    static class SimilarItem {
        private final CMSObjectID id;
        private final String title;
        private final Uri uri;
        public SimilarItem( final CMSObjectID id, final String title, final Uri uri ) {
            this.id = id;
            this.title = title;
            this.uri = uri;
        }

        public CMSObjectID getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Uri getUri() {
            return uri;
        }

        @Override
        @NonNull
        public String toString() {
            return id + " | " + title + " | " + " | " + uri;
        }

        /**
         * Equality and hashCode use only id and uri, never title. The result set therefore keeps
         * one entry per album id and cover file, even if two titles differ.
         */
        @Override
        public boolean equals( final Object obj ) {
            if ( this == obj )
                return true;
            if ( obj == null )
                return false;
            if ( getClass() != obj.getClass() )
                return false;
            SimilarItem other = (SimilarItem) obj;
            if ( id == null ) {
                if ( other.id != null )
                    return false;
            }
            else if ( !id.equals( other.id ) )
                return false;
            if ( uri == null ) {
                if ( other.uri != null )
                    return false;
            }
            else if ( !uri.equals( other.uri ) )
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
            result = prime * result + ( ( uri == null ) ? 0 : uri.hashCode() );
            return result;
        }
    }

    /**
     * Thrown when the CMS client returns no cover photo for an album; both scans treat it as a
     * reason to stop their current list.
     */
    class CoverPhotoNotFoundException extends Exception {
        /**
         * Custom exception to denote that a cover photo does not exist.
         */
        private static final long serialVersionUID = 1L;
    }
    private void initConstants(){
        final Resources r = context.getResources();
        this.CMS_SIMILAR_IMAGE_WIDTH = r.getDimensionPixelSize(R.dimen.CMS_SIMILAR_IMAGE_MAX_WIDTH);
        this.CMS_SIMILAR_IMAGE_HEIGHT = r.getDimensionPixelSize(R.dimen.CMS_SIMILAR_IMAGE_MAX_HEIGHT);
    }

    /**
     * Returns a List of similar items for provided ObjectID.
     *
     * @param albumInCarousel                           ObjectID for which mlt items are to be found.
     * @param areActualImagesRequired                   Return images even if they are not downloaded to the device
     * @return {@link Set} of {@link SimilarItem} items
     */
    @NonNull
    public Set<SimilarItem> getMLTItems(final ObjectID albumInCarousel, final boolean areActualImagesRequired) {
        // Insertion order is kept, so recently viewed albums come before last-modified ones. An
        // album found by both passes appears once.
        Set<SimilarItem> resultList = new LinkedHashSet<SimilarItem>( MAX_SIMILAR_ALBUMS_PER_ALBUM );

        final List<SimilarItem> recentlyViewedAlbums = getRecentlyViewedAlbums(albumInCarousel, areActualImagesRequired);
        resultList.addAll(recentlyViewedAlbums);
        // Never negative, because getRecentlyViewedAlbums stops as soon as its list reaches
        // MAX_SIMILAR_ALBUMS_PER_ALBUM.
        int itemsRemainingToRequest = MAX_SIMILAR_ALBUMS_PER_ALBUM - resultList.size();
        
        //If we still need to find more items find them by last modified date
        itemsRemainingToRequest = getLastModifiedItems(albumInCarousel, areActualImagesRequired, resultList,
                                                       itemsRemainingToRequest);

        /*
         * Show the carousel only if we have enough content,
         * otherwise return an empty set.
         */
        // Only a set holding MAX_SIMILAR_ALBUMS_PER_ALBUM items is returned; with 10 found, an
        // empty set is returned.
        if( resultList.size() == MAX_SIMILAR_ALBUMS_PER_ALBUM){
            Log.d(TAG, "ResultList Size: " + resultList.size() + " ItemsRemaining: " +itemsRemainingToRequest);
            //All good Return the list of items
        }
        else{
            Log.d(TAG, "Returning empty MLT list as we only have " + resultList.size() + " items");
            // Collections.emptySet is immutable; callers cannot add to it.
            resultList = Collections.emptySet();
        }
        return resultList;
    }

    /**
     * Adds the most recently modified albums of every DataSource to resultList.
     *
     * @return the number of items still to be requested
     */
    private int getLastModifiedItems( final ObjectID albumInCarousel, final boolean areActualImagesRequired, final Set< SimilarItem > resultList,
                                      int itemsRemainingToRequest ) {
        // The label sits on the if block, so break scanDataSources leaves both loops at once when
        // the quota is filled.
        scanDataSources:
            if( itemsRemainingToRequest != 0 ){
            // DataSources are visited in enum declaration order, each contributing its root
            // sub-albums newest first.
            for( DataSource ds : DataSource.values() ){
                final MetadataDB metadataDB = GlobalScope.getInstance().createMetadataDB(ds);
                //Sort by Date desc as we want a descending list
                List<Album> albumList = metadataDB.getSubAlbums(ObjectID.getRoot(), LayoutSort.DATE_DESC);

                for(int i = 0 ; i < albumList.size(); ++i){
                    Album album = albumList.get(i);
                    // The album already shown in the carousel is never suggested for itself.
                    if ( !album.getId().equals( albumInCarousel ) ) {
                        boolean albumAdded = false;
                        try {
                            final SimilarItem item = convertAlbumToSimilarItems( albumInCarousel, album, areActualImagesRequired );
                            if( item != null ){
                                albumAdded = resultList.add(item);        
                            }
                            // A placeholder cover (null item) uses up a slot just like an added
                            // album; a duplicate does not.
                            if( item == null || albumAdded){
                                itemsRemainingToRequest--;                                    
                            }
                            if( itemsRemainingToRequest == 0){
                                itemsRemainingToRequest = 0; // No more Items to retrieve
                                break scanDataSources;    
                            }
                        }
                        catch ( BitmapHelper.TrackedBitmapOutOfMemory e ) {
                            // Running out of memory skips only this album, and the scan goes on.
                            Log.wx( TAG, "addAlbums for " + album.getId() + " failed due to not enough memory", e );
                        }
                        catch ( FileNotFoundException e ) {
                            // File, I/O and missing-cover failures end this DataSource's album
                            // list; the next DataSource is still scanned.
                            Log.wx( TAG, "Failed to create internal shared directory", e );
                            break;
                        }
                        catch ( IOException e ) {
                            Log.wx( TAG, "Failed to get similar cover image file", e );
                            break;
                        }
                        catch ( CoverPhotoNotFoundException e ){
                            Log.d(TAG,"Cover Photo does not exist");
                            break;
                        }
                    }
                }
            }
        }
        // Zero when the quota was filled; otherwise, the number of slots the albums could not
        // fill.
        return itemsRemainingToRequest;
    }

    /*
     * Converts the provided Album into a SimilarItem
     * returns null if the cover image is only a placeholder.
     */
    @CheckForNull
    private SimilarItem convertAlbumToSimilarItems(final ObjectID albumInCarousel, final Album album, final boolean isActualImageRequired)
            throws BitmapHelper.TrackedBitmapOutOfMemory, IOException, CoverPhotoNotFoundException {
        // Stays null when album is null or its cover file is only a placeholder.
        SimilarItem similarItem = null;
        if( album != null ){
            final Photo coverPhoto = GlobalScope.getInstance().createCMSClient().getCMSCoverPhoto( album );
            // Thrown before any image file is built.
            if( coverPhoto == null ){
                throw new CoverPhotoNotFoundException();
            }

            final String displayName = album.getDisplayName();
            // The cover file is sized to the similar-item limits read in initConstants.
            final File similarCoverPhotoFile = CMSImageFactory.getImageFile( albumInCarousel, coverPhoto, CMS_SIMILAR_IMAGE_WIDTH,
                    CMS_SIMILAR_IMAGE_HEIGHT, SharedImageStore.OverlayTextConfig.THUMB_IMAGE, null, true);

            if( !SharedImageStore.isImagePlaceHolder( similarCoverPhotoFile ) ){
                // The URI is a bare file path with no scheme.
                final Uri similarItemUri = Uri.parse(similarCoverPhotoFile.getAbsolutePath());
                final CMSObjectID id = CMSObjectID.getCMSItemID( album.getDataSource(), album.getId() );
                similarItem = new SimilarItem( id, displayName, similarItemUri);
            }
            album.close();
        }
        return similarItem;
    }

    /**
     * Returns albums recently visited by the user in the carousel.
     * @return Albums recently visited by the user in carousel, possibly empty
     */
    private List<SimilarItem> getRecentlyViewedAlbums(final ObjectID albumInCarousel,
                                                     final boolean areActualImagesRequired) {
        // At most MAX_SIMILAR_ALBUMS_PER_ALBUM ids are requested from the local DB.
        final List<CMSObjectID> similarItemsList = db.getAlbumsInCarousel(MAX_SIMILAR_ALBUMS_PER_ALBUM);
        final List<SimilarItem> resultList = new ArrayList<SimilarItem>();

        for( CMSObjectID id : similarItemsList ){
            final MetadataDB metadataDB = GlobalScope.getInstance().createMetadataDB(id.getDataSource());
            Album album = metadataDB.getAlbum( ObjectID.parseString( id.getAlbumId() ) );
            
            /*
             * Avoid adding the currently carousel album if it shows up in 
             * recently visited albums.
             */
            if ( album != null && !album.getId().equals( albumInCarousel ) ) {
                try {
                    SimilarItem item = convertAlbumToSimilarItems( albumInCarousel, album, areActualImagesRequired );
                    if( item != null ){
                        resultList.add(item);    
                    }
                    // Stops once the quota is reached, so the returned list never exceeds
                    // MAX_SIMILAR_ALBUMS_PER_ALBUM.
                    if(resultList.size() < MAX_SIMILAR_ALBUMS_PER_ALBUM){
                        continue; // Move to the next item.
                    }
                    break;
                }
                catch ( BitmapHelper.TrackedBitmapOutOfMemory e ) {
                    // Running out of memory skips only this album; any failure below ends the
                    // whole scan and returns what was collected so far.
                    Log.wx( TAG, "addAlbums for " + album.getId() + " failed due to not enough memory", e );
                }
                catch ( FileNotFoundException e ) {
                    Log.wx( TAG, "Failed to create internal shared directory", e );
                    break;
                }
                catch ( IOException e ) {
                    Log.wx( TAG, "Failed to get similar cover image file", e );
                    break;
                }
                catch ( CoverPhotoNotFoundException e ){
                    Log.d(TAG,"Cover Photo does not exist");
                    break;
                }
            }
        }
        return resultList;
    }
}
