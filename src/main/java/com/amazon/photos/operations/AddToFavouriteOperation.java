/*
 * Provides a menu operation that toggles whether an album is a favourite. The menu item is shown
 * only for Album metadata. Its label reads add or remove depending on the favourite state that
 * CMSClient reports for the item. Running it on a single item flips that state through a CMSClient
 * obtained from GlobalScope, and running it on a collection throws.
 */
package com.amazon.photos.operations;

import android.app.Activity;
import android.content.Context;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.R;
import com.amazon.photos.launcher.CMSClient;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;

public class AddToFavouriteOperation extends AbstractOperation {

    public AddToFavouriteOperation(@NonNull final Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public AbstractOperation.MenuItemState menuItemStateFor(final Metadata metadata) {
        return (metadata instanceof Album) ?
                AbstractOperation.MenuItemState.SHOW :
                AbstractOperation.MenuItemState.HIDE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requiresNetworkAccess() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMenuItemLabel(@CheckForNull final Metadata metadata) {
        String stringKey;
        // With no item to check, the label defaults to the add wording rather than querying
        // CMSClient.
        if (metadata == null) {
            stringKey = getAddToString();
        } else {
            boolean itemIsFavorite = CMSClient.checkIfAlbumIsFavorite(metadata.getId(), metadata.getDataSource());
            stringKey = itemIsFavorite ? getRemoveString() : getAddToString();
        }
        return stringKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeOperation(@NonNull Activity activity, @NonNull ObjectID parentAlbum,
                                    @NonNull Metadata metaDataItem) {
        CMSClient cmsClient = GlobalScope.getInstance().createCMSClient();

        // The favourite state is read again at execution time rather than taken from the label, so
        // the action matches the state when the item is chosen: a non-favourite is added and a
        // favourite is removed.
        boolean itemIsFavorite = CMSClient.checkIfAlbumIsFavorite(metaDataItem.getId(), metaDataItem.getDataSource());
        if (!itemIsFavorite) {
            cmsClient.addToFavourite(metaDataItem.getId(), metaDataItem.getDataSource());
        } else {
            cmsClient.removeFavorite(metaDataItem.getId(), metaDataItem.getDataSource());
        }
    }

    @Override
    protected void executeOperation(Activity activity, ObjectID parentFolder, Collection<? extends Metadata> metadata) {
        // Batch execution is not offered, so any multi-item call fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSortOrder() {
        return 0;
    }

    private String getAddToString() {
        return context.getString(R.string.adrive_photosclient_fire_add_to_favorites);
    }

    private String getRemoveString() {
        return context.getString(R.string.adrive_photosclient_fire_remove_from_favorites);
    }
}
