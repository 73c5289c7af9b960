package com.amazon.photos.service.http;

import com.amazon.photos.model.Album;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.model.TermsOfUse;
import com.amazon.photos.service.NetworkExecutor;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.Map;

/**
 * An interface declaring all of the components needed to interact with the Senna service.
 */
public interface SennaClient {

    /**
     * SennaOperation is the base interface for all operations that interact with Senna.
     */
    public interface SennaOperation<V> extends NetworkExecutor.NetworkOperation<V> {};

    /**
     * PagedSennaOperation extends PagedNetworkOperation and adds no functionality.
     */
    public interface PagedSennaOperation<V> extends NetworkExecutor.PagedNetworkOperation<V> {};

    /**
     * Used to look up current endpoint.
     * @return the current endpoint, null if not set.
     */
    @CheckForNull
    Endpoint getEndpoint();

    /**
     * Used to set the endpoint that will be used during calls to Senna.
     * @param endpoint the endpoint to be used.
     */
    void setEndpoint(@NonNull Endpoint endpoint);

    /**
     * Called whenever changes to an account are detected.
     */
    void onAccountChanged();

    /**
     * Create an operation that creates an account.
     *
     * @param accountName the account parameter passed to Senna
     *
     * @return An operation that does not return a result.
     *
     * @throws InvalidParameterException
     */
    @NonNull
    SennaOperation<Void> createAccount(String accountName) throws InvalidParameterException;

    /**
     * Get the account settings for this account.
     *
     * @return {@link AccountDetails} containing the account settings
     *
     * @throws InvalidParameterException
     */
    @NonNull
    SennaOperation<AccountDetails> setupAccount() throws InvalidParameterException;

    /**
     * Get the endpoint for the current account.
     */
    @NonNull
    SennaOperation<Endpoint> getEndpointSennaOperation() throws InvalidParameterException;

    /**
     * Create an exportFacebookPhotos operation that will process the list of
     * photos, and add each one to the specified album.
     *
     * @param oauth The oauth token that will be used to authenticate with facebook
     * @param albumId The id of the album where the photos will be added.
     * @param photosList Photos to be added to the album
     * @return An operation that does not return a result.
     * @throws InvalidParameterException
     */
    @NonNull
    SennaOperation<Void> exportFacebookPhotos(final String oauth, final ObjectID albumId,
                                              List<Metadata> photosList)
            throws InvalidParameterException;

    /**
     * Creates an operation that will delete the provided list of photos.
     *
     * @param idList {@link List<Metadata>} A list of ids to be deleted.
     *
     * @return An operation that does not return a result.
     *
     * @throws InvalidParameterException
     */
    @NonNull
    SennaOperation<Void> deletePhoto(final List<Metadata> idList)
            throws InvalidParameterException;


    /**
     * Creates an operation that will delete the provided list of albums.
     *
     * @param idList {@link List<Metadata>} A list of ids to be deleted.
     *
     * @return An operation that does not return a result.
     *
     * @throws InvalidParameterException
     */
    @NonNull
    SennaOperation<Void> deleteAlbum(final List<Metadata> idList)
            throws InvalidParameterException;

    /**
     * Creates a new photo album.
     *
     * @param albumName the name of the new album.
     *
     * @return An operation that returns the albumId that was assigned to the new album.
     *
     * @throws InvalidParameterException
     */
    @NonNull SennaOperation<ObjectID> createAlbum(String albumName)
            throws InvalidParameterException;

    /**
     * Create an operation to rename an album to newName.
     *
     * @param albumId the album to rename as an ObjectID
     * @param newName the new name to give the album
     *
     * @return An operation that does not return a result.
     *
     * @throws InvalidParameterException
     */
    @NonNull SennaOperation<Void> renameAlbum(@NonNull ObjectID albumId, String newName)
            throws InvalidParameterException;

    /**
     * Create an operation to get all the albums in the user's account.
     *
     * @return An operation that returns an iterator over all the albums in the user's account.
     *
     * @throws InvalidParameterException
     */
    @NonNull PagedSennaOperation<Album> getAlbums() throws InvalidParameterException;

    /**
     * Create an operation to get all the photos in a specific album within
     * user account.
     *
     * @param albumId The {@link ObjectID} of the album to query
     *
     * @return An iterator that can retrieve all photos in the specified album.
     *
     * @throws InvalidParameterException
     */
    @NonNull PagedSennaOperation<Photo> getPhotos(ObjectID albumId)
            throws InvalidParameterException;

    /**
     * Build a SennaOperation which, when executed, will return candidate cover Photos for the given albums.
     *
     * @param albumIds a list of albums to retrieve cover photos for
     * @return a SennaOperation that will result in a Map of ObjectIDs to Lists of {@link Photo}s for each requested album.
     * @throws InvalidParameterException if the ObjectID list isn't valid.
     */
    @NonNull SennaOperation<Map<ObjectID, List<Photo>>> getCoverPhoto(ObjectID... albumIds) throws InvalidParameterException;

    /**
     * Create an operation to get a specific Photo from the user's account.
     *
     * @param photoId The {@link ObjectID} of the photo to return
     *
     * @return A photo
     *
     * @throws InvalidParameterException
     */
    @NonNull SennaOperation<Photo> getPhoto(ObjectID photoId)
            throws InvalidParameterException;

    /**
     * Build a SennaOperation which, when executed, will return terms of use for each version of the terms of use.
     */
    @NonNull SennaOperation<List<TermsOfUse>> getTermsOfUse() throws InvalidParameterException;

    /**
     * Create an operation to retrieve the primary customer's Facebook photos.
     *
     * @return An operation that returns if there are photos to be imported.
     *
     * @throws InvalidParameterException
     */
    @NonNull
    SennaOperation<Boolean> importFacebookPhotos() throws InvalidParameterException;

    /**
     * @param size
     * @param ibf
     * @return byte[]
     * @throws InvalidParameterException
     */
    @NonNull
    SennaOperation<byte[]> syncIBFAlbums(int size, byte[] ibf)
            throws InvalidParameterException;

    /**
     * @param size
     * @param albumId The {@link ObjectID} of the album to query
     * @param ibf The initial ibf to use when calling into Senna
     * @return byte[]
     * @throws InvalidParameterException
     */
    @NonNull
    SennaOperation<byte[]> syncIBFPhotos(int size, @NonNull ObjectID albumId, byte[] ibf)
            throws InvalidParameterException;
}
