/*
 * Offers the delete or remove menu operation for photos and albums. Running it asks for
 * confirmation in an AlertDialog whose title depends on the data source (cloud deletes, other
 * sources remove from device) and on the view mode (album cover view or photos). Confirming
 * notifies the current controller through onStartDelete and starts DeleteFilesAsync. That task
 * shows a progress dialog and, for cloud items, waits on the delete request sent through the Senna
 * client. On success it calls the controller's onPostDelete, deletes the local metadata and
 * requests a render, and on failure it shows a toast.
 */
package com.amazon.photos.operations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.controller.AbstractController;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.service.http.InvalidParameterException;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class DeleteOperation extends AbstractOperation {

    private static final String TAG = "DeleteOperation";

    public DeleteOperation(final Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeOperation(@NonNull final Activity activity, @NonNull final ObjectID parentFolder, final Metadata metadata) {
        // A single item is wrapped in a list and handed to execute, so it goes through the same
        // path as a batch delete.
        final Collection<Metadata> m = new ArrayList<>();
        m.add(metadata);
        execute(activity, parentFolder, m);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeOperation(@NonNull final Activity activity, @NonNull final ObjectID parentFolder,
            @NonNull final Collection<? extends Metadata> metadata) {
        // The data source and view mode are captured when the dialog opens, and the confirm
        // listener uses these values, not the state at the time of the click.
        final DataSource datasource = getStateManager().getDataSource();
        final ViewMode viewMode = getStateManager().getCurrentState().getViewMode();

        final List<Metadata> metadataList = new ArrayList<>(metadata);
        String albumName = "";
        // Only the first item's display name is used, so an album title names just one album even
        // when several are selected.
        if (!metadataList.isEmpty()) {
            albumName = metadataList.get(0).getDisplayName();
        }

        final String title;
        // Example: a cloud source in a photo view with 3 selected items gives the delete-photo
        // confirmation formatted with 3, and the same case on another source gives the
        // remove-photo wording.
        if (datasource == DataSource.CLOUD) {
            if (viewMode == ViewMode.ALBUM_COVER_VIEW) {
                title = context.getString(R.string.adrive_photosclient_fire_delete_album_confirmation, albumName);
            } else {
                title = context.getString(R.string.adrive_photosclient_fire_delete_photo_confirmation, metadata.size());
            }
        } else {
            if (viewMode == ViewMode.ALBUM_COVER_VIEW) {
                title = context.getString(R.string.adrive_photosclient_fire_remove_album_confirmation, albumName);
            } else {
                title = context.getString(R.string.adrive_photosclient_fire_remove_photo_confirmation, metadata.size());
            }
        }
        final String deleteButtonText = context.getString(R.string.adrive_photosclient_fire_alert_dialog_positive);
        final String cancelButtonText = context.getString(R.string.adrive_photosclient_fire_alert_dialog_negative);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(deleteButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Whether albums or photos are deleted remotely is decided by the view
                        // mode, while performDelete later decides by the type of the first item.
                        final boolean albums = viewMode == ViewMode.ALBUM_COVER_VIEW;
                        final DeleteFilesAsync task = new DeleteFilesAsync(
                                activity,
                                datasource,
                                albums,
                                metadata,
                                parentFolder);

                        // The controller may be absent, and when present it hears about the delete
                        // before the background task starts.
                        final AbstractController controller = stateManager.getCurrentController();
                        if (controller != null) {
                            controller.onStartDelete();
                        }

                        task.execute();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @NonNull
    @Override
    public MenuItemState menuItemStateFor(final Metadata metadata) {
        return MenuItemState.SHOW;
    }

    @Override
    public boolean requiresNetworkAccess() {
        // Only cloud deletes contact the server; for other sources the task only changes local
        // metadata.
        return getStateManager().getDataSource() == DataSource.CLOUD;
    }

    @Override
    public String getMenuItemLabel(final Metadata metadata) {
        // These labels follow the same source and view-mode choice as the confirmation titles.
        if (getStateManager().getDataSource() == DataSource.CLOUD) {
            return getStateManager().getCurrentState().getViewMode() == ViewMode.ALBUM_COVER_VIEW ?
                    context.getString(R.string.adrive_photosclient_fire_delete_album_operation) :
                    context.getString(R.string.adrive_photosclient_fire_delete_photo_operation);
        } else {
            return getStateManager().getCurrentState().getViewMode() == ViewMode.ALBUM_COVER_VIEW ?
                    context.getString(R.string.adrive_photosclient_fire_remove_album_from_device) :
                    context.getString(R.string.adrive_photosclient_fire_remove_photo_from_device);
        }
    }

    /**
     * Deletes the given photos through the registered delete operation.
     *
     * @param activity - The current activity it was called from
     * @param parentFolder - the album containing the photos
     * @param metadata - the photos to delete
     */
    public static void deletePhotos(@NonNull Activity activity, @NonNull ObjectID parentFolder, @NonNull Collection<Metadata> metadata) {
        // Goes through the registered instance instead of this class, and does nothing if no
        // DeleteOperation is registered.
        final AbstractOperation deleteOperation = GlobalScope.getInstance().createOperationRegistry().getOperation(DeleteOperation.class);
        if (deleteOperation != null) {
            // Edit mode is cleared before executing, and this value later reaches the controller
            // through onPostDelete.
            deleteOperation.setEditMode(false);
            deleteOperation.execute(activity, parentFolder, metadata);
        }
    }

    @Override
    public int getSortOrder() {
        return 2;
    }

    /** Handles batch processing of deletions on a background thread */
    class DeleteFilesAsync extends AsyncTask<Void, Void, Boolean> {

        /**
         * Batch inputs
         */
        @NonNull
        final List<Metadata> metadataSet = new ArrayList<>();
        /**
         * Set when the dialog was confirmed; decides whether the server is contacted.
         */
        final DataSource dataSource;
        /**
         * True when the confirmation came from album cover view; selects deleteAlbum over
         * deletePhoto.
         */
        final boolean albums;


        /**
         * Shown in onPreExecute and dismissed in onPostExecute or onCancelled.
         */
        @NonNull
        final ProgressDialog popup;

        /**
         * The album the photos are removed from in the local metadata.
         */
        @NonNull
        final ObjectID parentAlbum;

        /**
         * Create new async instance
         * @param activity - activity hosting the progress dialog
         * @param dataSource - type of deletion
         * @param albums    - is the deletion for albums ( versus photos )
         * @param metadataSet - data to delete ( in type format of `albums`
         * @param parentAlbum - the parent album for the photo metadata set
         */
        DeleteFilesAsync(@NonNull final Activity activity, final DataSource dataSource, final boolean albums,
                @NonNull Collection<? extends Metadata> metadataSet, @NonNull ObjectID parentAlbum) {
            this.dataSource = dataSource;
            this.albums = albums;

            // Copy the metadata into the task's own list.
            for (Metadata m : metadataSet) {
                // The items are copied into the task's own list, so the batch stays fixed even if
                // the caller's collection changes later.
                this.metadataSet.add(m);
            }

            this.popup = new ProgressDialog(activity);
            // Touch-outside and back cancellation are disabled, so the user cannot dismiss the
            // progress dialog while the deletion runs.
            this.popup.setCanceledOnTouchOutside(false);
            this.popup.setMessage(activity.getText(R.string.adrive_photosclient_fire_delete_progress));
            this.popup.setCancelable(false);
            this.parentAlbum = parentAlbum;
        }

        @Override
        protected void onPreExecute() {
            this.popup.show();
        }

        @Override
        @CheckForNull
        protected Boolean doInBackground(Void... params) {
            // Launch the web request to delete the file
            if (dataSource == DataSource.CLOUD) {
                // Waiting on the future blocks only this background thread, and each of the three
                // caught failures logs and returns false. A false result skips onPostDelete, the
                // local metadata deletion and the render, so local data is left unchanged when the
                // server delete fails.
                try {
                    Future<Void> responseFuture;
                    if (albums) {
                        responseFuture = getNetworkExecutor().executeForeground(getSennaClient().deleteAlbum(metadataSet));
                    } else {
                        responseFuture = getNetworkExecutor().executeForeground(getSennaClient().deletePhoto(metadataSet));
                    }

                     responseFuture.get();
                } catch (InterruptedException e) {
                    Log.ex(TAG, "Unable to perform delete operation", e);
                    return false;
                } catch (ExecutionException e) {
                    Log.ex(TAG, "Unable to perform delete operation", e);
                    return false;
                } catch (InvalidParameterException e) {
                    Log.ex(TAG, "Unable to perform delete operation", e);
                    return false;
                }
            }
            // Runs on the background thread after a successful cloud delete, or right away for
            // other sources.
            final AbstractController controller = stateManager.getCurrentController();
            if (controller != null) {
                controller.onPostDelete(isEditMode);
            }

            performDelete();

            stateManager.requestRender();
            return true;
        }

        private void performDelete() {
            // The whole batch uses the first item's data source and type: albums are deleted one
            // by one, and photos are deleted in a single call together with parentAlbum.
            if (!metadataSet.isEmpty()) {
                Metadata metadata = metadataSet.get(0);
                final MetadataDB metadataDb = GlobalScope.getInstance().createMetadataDB(metadata.getDataSource());
                if (metadata instanceof Album) {
                    for (Metadata m : metadataSet) {
                        metadataDb.deleteAlbumMetadata((Album)m);
                    }
                } else {
                    metadataDb.deletePhotoMetadata(parentAlbum, metadataSet.toArray(new Photo[metadataSet.size()]));
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(final Boolean succeeded) {
            // If the hosting window is gone, dismiss throws IllegalArgumentException, which is
            // logged, and in that case the failure toast is not shown either.
            try {
                this.popup.dismiss();
                if (!succeeded) {
                    Toast.makeText(context, context.getString(R.string.adrive_photosclient_fire_delete_failed), Toast.LENGTH_LONG).show();
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Popup no longer attached to window during delete operation", e);
            }
        }

        @Override
        protected void onCancelled() {
            // On cancellation, the layout is refreshed synchronously before the progress dialog
            // closes.
            refreshLayoutSynchronous();
            this.popup.dismiss();
        }
    }
}
