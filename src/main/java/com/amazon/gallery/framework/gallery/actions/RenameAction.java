/*
 * Renames one album tag through a text dialog, either on the server for cloud tags or by renaming
 * the folder on disk for local ones. executeTags builds the dialog, sets the new label on the tag
 * when the user confirms, and hands a Runnable that calls rename to a BlockingSpinnerDialog.
 * rename records its outcome in the shared volatile success flag, which the spinner's post-execute
 * task reads to choose the success or failure toast. Two InputFilters clean typed text, and a
 * TextWatcher keeps the confirm button disabled while the field is empty.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.amazon.gallery.foundation.utils.async.BlockingSpinnerDialog;
import com.amazon.gallery.foundation.utils.messaging.ActionCompleteEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreHelper;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.photos.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RenameAction extends TagAction implements SelectionAction {

    public static final String TAG = DeleteAction.class.getName();

    private final RestClient restClient;
    private final TagDao tagDao;
    private final MediaItemDao mediaItemDao;
    private final MediaStoreHelper mediaStoreHelper;
    private DialogManager dialogManager;

    private NetworkConnectivity networkConnectivity;
    private NetworkExecutor networkExecutor;
    /**
     * Reset at the start of each executeTags, written by rename and read by the post-execute task;
     * volatile makes a write on one thread visible to a read on another.
     */
    volatile boolean success = false;
    public static final List<Character> BANNED_NAME_CHARACTERS;

    static {
        // Read only by BannedCharsFilter; each typed char is autoboxed and checked with
        // List.contains against these nine characters.
        BANNED_NAME_CHARACTERS = Collections.unmodifiableList(
                Arrays.asList('/', '\\', '|', '?', ':', '*', '<', '>', '"')); // Chars to remove
    }

    public RenameAction(final Activity activity,
                        final DialogManager dialogManager,
                        final TagDao tagDao,
                        final MediaItemDao mediaItemDao,
                        final NetworkConnectivity networkConnectivity,
                        final MediaStoreHelper mediaStoreHelper,
                        final RestClient restClient) {

        super(activity);

        this.restClient = restClient;
        this.tagDao = tagDao;
        this.mediaItemDao = mediaItemDao;
        this.networkConnectivity = networkConnectivity;
        this.mediaStoreHelper = mediaStoreHelper;
        this.networkExecutor = NetworkExecutor.getInstance();
        this.dialogManager = dialogManager;
    }

    @Override
    public final void execute(List<MediaItem> mediaItemList) {
        // This is currently never called cause we are executing actions on a tag object
    }


    @Override
    public final void executeTags(List<Tag> tagsToBeDeleted) {
        // Only the first tag is used; canExecuteTags admits exactly one, and an empty list would
        // throw IndexOutOfBoundsException here.
        final Tag tag = tagsToBeDeleted.get(0);
        Log.d("DeleteAction", "Executing DeleteAction on a List<MediaItem>:");
        // Cleared so a result left from an earlier rename cannot pick this run's toast.
        success = false;

        // Cloud tags need the network for the REST call, so when promptIfOffline returns true the
        // dialog is never shown.
        if (tag.hasProperty(TagProperty.CLOUD) && networkConnectivity.promptIfOffline(context)){
            return;
        }

        // The boolean that rename returns is dropped; only the success field carries the outcome.
        final Runnable deleteOperation = new Runnable() {
            @Override
            public void run() {
                rename(tag);
            }
        };

        final EditText input = new EditText(context);

        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(tag.getLabel());
        // The field starts with the current label fully selected, so the first keystroke replaces
        // it.
        input.selectAll();
        // Android applies filters in array order, each receiving the previous one's output:
        // inserting " a/b" at the start becomes "a/b" after the first filter and "ab" after the
        // second.
        InputFilter[] filterArray = new InputFilter[] {
                new NoSpacePeriodAsFirstCharInputFilter(), new BannedCharsFilter()
        };
        input.setFilters(filterArray);

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newAlbumName = input.getText().toString();
                // The watcher already disables the button on empty text; this check still guards
                // the empty case with a toast.
                if (newAlbumName.length() == 0) {
                    String toastText = context.getString(R.string.adrive_gallery_common_rename_empty_album_name_toast);
                    Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // Captured before setLabel so the failure toast can show both the old and the new
                // name.
                final String previousLabel = tag.getLabel();
                final String newLabel = newAlbumName;
                // The label must be set before rename runs, because rename reads it for the REST
                // operation and for the new folder name.
                tag.setLabel(newLabel);
                BlockingSpinnerDialog spinnerDialog = new BlockingSpinnerDialog(context, deleteOperation,
                        context.getString(R.string.adrive_gallery_common_rename_progress));
                spinnerDialog.setPostExecuteTask(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            String message = context.getString(R.string.adrive_gallery_common_rename_success);
                            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        else {
                            String message = context.getString(R.string.adrive_gallery_common_rename_failed, previousLabel, newLabel);
                            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                spinnerDialog.execute();
            }
        };

        String title = context.getString(R.string.adrive_gallery_common_action_rename_dialog_title);
        String text = context.getString(R.string.adrive_gallery_common_action_rename);

        String negativeText = context.getString(
                R.string.adrive_gallery_common_dialog_negative);
        // The "rename" string is the positive button text and positiveClickListener is attached to
        // that button.
        AlertDialog dialog = dialogManager.createDialog(context, text, negativeText, positiveClickListener);

        dialog.setTitle(title);
        dialog.setView(input);

        // Handle enabling and disabling the positive button based on what is typed in the input field
        DialogInterface.OnShowListener onShowListenner = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final AlertDialog alertDialog = (AlertDialog) dialogInterface;
                // Dialog buttons exist only once the dialog is shown, which is why this lookup
                // lives in an OnShowListener.
                final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Starts disabled although the prefilled label is not empty; the watcher is added
                // after setText, so the prefill never enables it and any edit leaving text does.
                positiveButton.setEnabled(false);
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        if (charSequence.length() == 0) {
                            positiveButton.setEnabled(false);
                        } else {
                            positiveButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }
        };

        dialog.setOnShowListener(onShowListenner);
        dialog.show();
        // getWindow is called after show, and centring is applied to the window the shown dialog
        // uses.
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Always returns true; the real outcome is in success. Cloud tags are renamed on the server
     * and then saved or reverted; local tags are renamed on disk, after which MediaStore paths and
     * every tag under the old folder are updated. An ActionCompleteEvent is posted in both
     * branches.
     */
    final boolean rename(Tag tag) {

        if (tag.hasProperty(TagProperty.CLOUD)){
            try {
                // Only the two caught exception types leave success false here; any other
                // exception propagates out of rename.
                networkExecutor.execute(restClient.getRenameOperation(tag));
                success = true;
            } catch (InvalidParameterException e) {
                Log.e(TAG, "InvalidParameterException in deleting list of media items", e);
            } catch (TerminalException e) {
                Log.e(TAG, "TerminalException in deleting list of media items", e);
            }
            if (success) {
                tagDao.save(tag, true);
            } else {
                // On failure the in-memory label set by the dialog is replaced with the stored
                // one, so the tag matches the DAO again.
                tag.setLabel(tagDao.getTagById(tag.getObjectId()).getLabel());
            }
        } else {
            String oldLocalFolderPathString = tag.getLocalPath();
            File oldLocalFolder = new File(oldLocalFolderPathString);
            File parentFolder = oldLocalFolder.getParentFile();
            String newNamePath = tag.getLabel();
            // The new folder is a sibling of the old one named after the label: /sdcard/DCIM/Trip
            // renamed to "Beach" gives /sdcard/DCIM/Beach.
            File newLocalFolder = new File(parentFolder, newNamePath);
            // File.renameTo reports failure by returning false rather than throwing, and then
            // nothing else is touched.
            if (oldLocalFolder.renameTo(newLocalFolder)) {
                // Keep media store info in sync for deleting etc
                mediaStoreHelper.updateMediaStorePath(
                        oldLocalFolder.getAbsolutePath(),
                        newLocalFolder.getAbsolutePath());
                // Built after the MediaStore update so it maps the new paths to their object IDs.
                Map<String, ObjectID> localFilePathToObjectIdMap =
                        mediaStoreHelper.getTagIdByPath(newLocalFolder.getAbsolutePath());
                // Matches the renamed folder's own tag as well as tags of folders beneath it.
                List<Tag> prefixMatchTags = tagDao.getTagsByPathPrefix(TagType.LOCAL_FOLDER,
                        oldLocalFolder.getAbsolutePath());
                List<Tag> newTags = new ArrayList<>(prefixMatchTags.size());
                int oldPathLen = oldLocalFolder.getAbsolutePath().length();
                for (Tag prefixTag : prefixMatchTags) {
                    String oldPrefixMatchTagPath = prefixTag.getLocalPath();
                    // The old prefix is swapped for the new one: with oldPathLen 17 for
                    // /sdcard/DCIM/Trip, /sdcard/DCIM/Trip/Day1 keeps "/Day1" and becomes
                    // /sdcard/DCIM/Beach/Day1.
                    String newPrefixMatchTagPath = newLocalFolder.getAbsolutePath() + oldPrefixMatchTagPath.substring(oldPathLen);
                    prefixTag.setLocalPath(newPrefixMatchTagPath);
                    ObjectID result = localFilePathToObjectIdMap.get(newPrefixMatchTagPath);
                    // Tags whose new path has no MediaStore ID are not saved, though their local
                    // path was already changed in memory.
                    if (result != null) {
                        // Only the renamed tag itself gets the new label and a fresh creation
                        // time, and the caller's tag object also gets the new path.
                        if (prefixTag.getObjectId().equals(tag.getObjectId())) {
                            prefixTag.setLabel(tag.getLabel());
                            tag.setLocalPath(newLocalFolder.getAbsolutePath());
                            prefixTag.setDateCreatedMs(new Date().getTime());
                        }
                        // Each saved tag takes the object ID looked up for its new path.
                        prefixTag.setObjectId(result);
                        newTags.add(prefixTag);
                    }
                }
                tagDao.save(newTags, true);
                success = true;
            } else {
                Log.e(TAG, "Can't change local dir name on rename request "+oldLocalFolder+" -> "+newLocalFolder);
                success = false;
            }
        }
        GlobalMessagingBus.post(new ActionCompleteEvent());
        return true;
    }

    @Override
    public final boolean canExecute(List<MediaItem> selection) {
        // Media item selections never offer this action; it runs only on tags.
        return false;
    }

    @Override
    public final boolean canExecuteTags(List<Tag> selectionTags) {
        // Exactly one tag, and neither a camera nor a FreeTime tag.
        return selectionTags.size() == 1
                && !selectionTags.get(0).hasProperty(TagProperty.CAMERA)
                && !selectionTags.get(0).hasProperty(TagProperty.FREETIME);
    }

    /**
     * Returns null to accept the text unchanged when nothing is banned; otherwise it copies the
     * chars before the first banned one and packs the rest left past each removed char. For
     * "a:b*c" with start 0 and end 5, 'b' goes to index 1 and 'c' to index 2, and the result is
     * "abc", of length 5 minus 2.
     */
    static final class BannedCharsFilter implements InputFilter {
        @Override
        public final CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String result = null;
            for (int i = start; i < end; i++) {
                if (BANNED_NAME_CHARACTERS.contains(source.charAt(i))) {
                    char[] validChars = new char[end - start];
                    int removedCount = 1;
                    TextUtils.getChars(source, start, i, validChars, 0);
                    for (i += 1; i < end; i++) {
                        char ch = source.charAt(i);
                        if (BANNED_NAME_CHARACTERS.contains(ch)) {
                            removedCount++;
                        }
                        else {
                            validChars[i - start - removedCount] = ch;
                        }
                    }
                    // When every inserted char is banned, an empty result rejects the whole
                    // insertion.
                    if (validChars.length == removedCount) {
                        result = "";
                    } else {
                        result = new String(validChars, 0, validChars.length - removedCount);
                    }
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Disable using first char of '.' or ' ', trailing '.'/' ' is allowed though
     */
    static final class NoSpacePeriodAsFirstCharInputFilter implements InputFilter {
        /**
         * Acts only when non-empty text is inserted at position 0 and strips its leading '.' and '
         * ' chars, so " .x" becomes "x" and ".." becomes "". Deletions, and insertions elsewhere,
         * return null and pass unchanged.
         */
        @Override
        public final CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String result = null;
            if (dstart == 0 && start != end) {
                int removeCount = 0;
                for (int i = start; i < end; i++) {
                    char ch = source.charAt(i);
                    if (ch != '.' && ch != ' ') {
                        break;
                    }
                    removeCount++;
                }
                // The count of chars left after the leading dots and spaces; zero means the
                // insertion is rejected outright.
                int resLength = (end - start) - removeCount;
                if (resLength == 0) {
                    result = "";
                } else if (removeCount != 0) {
                    // Returns null when removeCount is zero, so text that already starts with a
                    // valid char is accepted as typed.
                    result = source.subSequence(start + removeCount, end).toString();
                }
            }
            return result;
        }
    }
}
