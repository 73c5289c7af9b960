/*
 * Lets the user rename one album. executeOperation stores the selected item in lastDescriptor and
 * opens RenameDialog, whose text field runs two input filters; the positive button sets the new
 * name on the metadata right away and starts RenameAsync. RenameAsync shows a progress dialog and,
 * for cloud items, renames on the server first. It then writes the album to the local metadata
 * database, puts the old name back on failure or cancellation, refocuses the item and refreshes
 * the layout before a toast reports the outcome. The dialog and the task both read lastDescriptor,
 * so it must be set before the dialog is built.
 */
package com.amazon.photos.operations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.layout.AbstractLayout;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.service.http.TerminalException;
import com.amazon.photos.service.http.TransientException;
import com.amazon.photos.utils.Constants;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;

public class RenameOperation extends AbstractOperation {

    private static final String TAG = "RenameOperation";

    // Removes banned characters from the inserted text
    static class BannedCharsFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returns null, which keeps the inserted text as typed, when no character in
            // start..end is banned. At the first banned character it builds a copy with every
            // banned character removed.
            for (int i = start; i < end; i++) {
                if (Constants.BANNED_NAME_CHARACTERS.contains(source.charAt(i))) {
                    final char[] v = new char[end - start];
                    // Characters before the first banned one are copied unchanged. Each later kept
                    // character shifts left by n, the number of banned characters seen so far. For
                    // example, if '#' were banned, inserting "ab#c" copies "ab", then puts 'c' at
                    // v[3 - 0 - 1] = v[2], and returns the first 4 - 1 = 3 chars, "abc".
                    TextUtils.getChars(source, start, i, v, 0);
                    int n = 1;
                    for (int j = i + 1; j < end; j++) {
                        final char c = source.charAt(j);
                        if (Constants.BANNED_NAME_CHARACTERS.contains(c)) {
                            n++;
                        } else {
                            v[j - start - n] = c;
                        }
                    }
                    // Every inserted character was banned, so an empty string rejects the whole
                    // insertion.
                    if (v.length == n) {
                        return "";
                    } else {
                        return new String(v, 0, v.length - n);
                    }
                }
            }
            return null;
        }
    }

    static class NoSpacePeriodAsFirstCharInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Text inserted at the beginning of the name has its leading spaces and periods stripped
            if (dstart == 0 && start != end) {
                // Counts the run of leading periods and spaces in the inserted text.
                int n = 0;
                for (int i = start; i < end; i++) {
                    final char c = source.charAt(i);
                    if (c == '.' || c == ' ') {
                        n++;
                    } else {
                        break;
                    }
                }
                // The insertion is only periods and spaces, so it is dropped entirely.
                if (end - start == n) {
                    return "";
                }
                if (n != 0) {
                    // Drops only the leading run, so inserting " .ab" at position 0 yields "ab".
                    return source.subSequence(start + n, end).toString();
                }
            }
            return null;
        }
    }

    /**
     * Runs the rename off the UI thread. The caller has already put newAlbumName on the metadata,
     * so each failure path restores oldAlbumName.
     */
    class RenameAsync extends AsyncTask<Void, Void, Boolean> {
        @NonNull
        final ProgressDialog popup;
        final DataSource dataSource;
        final String oldAlbumName;
        final String newAlbumName;
        final Metadata metadata;

        RenameAsync(@NonNull final Activity activity, final Metadata metadata, final String oldAlbumName, final String newAlbumName) {
            this.metadata = metadata;
            this.dataSource = metadata.getDataSource();
            this.oldAlbumName = oldAlbumName;
            this.newAlbumName = newAlbumName;
            this.popup = new ProgressDialog(activity);
            popup.setCanceledOnTouchOutside(false);
            popup.setMessage(activity.getText(R.string.adrive_photosclient_fire_rename_progress));
            // Cancelling the progress dialog cancels the task. doInBackground only checks this
            // between steps, so a request already in progress still finishes.
            popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    RenameAsync.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            popup.show();
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            if (dataSource == DataSource.CLOUD) {
                try {
                    // Blocks on the server rename by using get() on the returned call, with the id
                    // from lastDescriptor. Either exception type ends the task with the old name
                    // restored.
                    getSennaClient().renameAlbum(lastDescriptor.metadata.getId(), newAlbumName).get();
                } catch (final TerminalException e) {
                    Log.ex(TAG, e.getMessage(), e);
                    metadata.setName(oldAlbumName);
                    return false;
                } catch (TransientException e) {
                    Log.ex(TAG, e.getMessage(), e);
                    metadata.setName(oldAlbumName);
                    return false;
                }
            }

            // A cancel seen here skips the local database write.
            if (isCancelled()) {
                metadata.setName(oldAlbumName);
                return false;
            }

            final MetadataDB metadataDB = GlobalScope.getInstance().createMetadataDB(dataSource);
            // Writes the album whose name the dialog already changed, so the database receives the
            // new name.
            boolean success = metadataDB.updateAlbumMetadata((Album) lastDescriptor.metadata);
            if (success) {
                metadata.setName(newAlbumName);
            } else {
                metadata.setName(oldAlbumName);
            }
            // Keeps the renamed album focused and centred after the refresh, whether or not the
            // rename succeeded.
            stateManager.getCurrentState().setFocusedId(metadata.getId(), AbstractLayout.ViewPosition.CENTER.getValue());

            if (isCancelled()) {
                return false;
            }

            // Refreshes on this background thread, so the layout is rebuilt before onPostExecute
            // runs.
            refreshLayoutSynchronous();

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread. Both toasts are formatted with the old and new names.
            popup.dismiss();
            if(success) {
                final String successToastText = context.getString(R.string.adrive_photosclient_fire_rename_success, oldAlbumName, newAlbumName);
                Toast.makeText(context, successToastText, Toast.LENGTH_SHORT).show();
            } else {
                final String failedToastText = context.getString(R.string.adrive_photosclient_fire_rename_failed, oldAlbumName, newAlbumName);
                Toast.makeText(context, failedToastText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Edit dialog for the new name, prefilled from lastDescriptor.
     */
    public class RenameDialog extends AlertDialog {
        @NonNull
        private final EditText newNameEditText;

        public RenameDialog(@NonNull final Activity activity) {
            super(activity);
            setTitle(R.string.adrive_photosclient_fire_rename_dialog_title);
            setIcon(0);
            newNameEditText = new EditText(context);
            newNameEditText.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
            setView(newNameEditText);
            // The current name is prefilled and fully selected, so typing replaces it.
            newNameEditText.setText(lastDescriptor.metadata.getDisplayName()); //Original album name
            newNameEditText.selectAll();
            // Filters run in array order, and each receives the previous filter's output.
            final InputFilter[] filters = new InputFilter[] {
                    new NoSpacePeriodAsFirstCharInputFilter(),
                    new BannedCharsFilter()
            };
            newNameEditText.setFilters(filters);

            final String renameButtonText = context.getString(R.string.adrive_photosclient_fire_rename_dialog_positive);
            setButton(DialogInterface.BUTTON_POSITIVE,
                    renameButtonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final String newAlbumName = newNameEditText.getText().toString();
                            final String oldAlbumName = lastDescriptor.metadata.getDisplayName();
                            // An empty name only shows a toast and never starts the task.
                            if (newAlbumName.length() > 0) {
                                // Sets the new name before the task runs, because the database
                                // update in RenameAsync reads it from this same metadata.
                                lastDescriptor.metadata.setName(newAlbumName);
                                new RenameAsync(activity, lastDescriptor.metadata, oldAlbumName, newAlbumName).execute();
                                dialog.dismiss();
                            } else {
                                final String emptyNameToastText = context.getString(R.string.adrive_photosclient_fire_empty_album_name_toast);
                                Toast.makeText(context, emptyNameToastText, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            final String cancelButtonText = context.getString(R.string.adrive_photosclient_fire_rename_dialog_negative);
            setButton(DialogInterface.BUTTON_NEGATIVE,
                    cancelButtonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

    }

    /**
     * Holds the item being renamed. Set by executeOperation and read by RenameDialog and
     * RenameAsync.
     */
    private RenameDescriptor lastDescriptor;

    public RenameOperation(Context context) {
        super(context);
    }

    @Override
    public void executeOperation(@NonNull final Activity activity, @NonNull final ObjectID parentAlbumId, @NonNull final Metadata metadata) {
        // The descriptor must exist before RenameDialog is constructed, since the constructor
        // reads its name.
        lastDescriptor = new RenameDescriptor(metadata);
        new RenameDialog(activity).show();
    }

    @Override
    protected void executeOperation(Activity activity, ObjectID parentAlbum, Collection<? extends Metadata> metadata) {
        // Renaming works on a single item only, so multi-selection is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    @NonNull
    public MenuItemState menuItemStateFor(final Metadata metadata) {
        // Only albums offer the rename menu item.
        return (metadata instanceof Album) ? MenuItemState.SHOW : MenuItemState.HIDE;
    }

    @Override
    public boolean requiresNetworkAccess() {
        // Network access is required only when the current source is the cloud, where
        // doInBackground calls the server.
        return getStateManager().getDataSource() == DataSource.CLOUD;
    }

    @Override
    public String getMenuItemLabel(Metadata metadata) {
        return context.getString(R.string.adrive_photosclient_fire_rename_operation);
    }

    @Override
    public int getSortOrder() {
        return 3;
    }

    /**
     * Wraps the selected metadata. The outer class reads the private field directly.
     */
    public static class RenameDescriptor {
        private final Metadata metadata;

        public RenameDescriptor(Metadata metadata) {
            this.metadata = metadata;
        }
    }
}
