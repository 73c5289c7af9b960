/*
 * Binds a list of integer profile ids to rows of the folder_selection_entry layout, each showing
 * the profile's user name, a thumbnail, the size and file count of its camera folder, and an
 * auto-save checkbox. getView reuses rows through a ViewHolder that is stored as the row's tag and
 * also serves as the image callback, so a thumbnail pipeline delivers its drawable straight into
 * that row's ImageView. Because rows are recycled, getView cancels any pipeline left on the holder
 * and clears the checkbox listener before binding the row to a new profile. Checkbox changes are
 * written back to ThorFreeTime and reported as metrics events.
 */
package com.amazon.gallery.thor.app.ui;

import amazon.os.AmazonUserManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.file.FolderUtil;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipeline;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipelineFactory;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageCallback;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.thor.app.ThorFreeTime;
import com.amazon.photos.R;

import java.io.File;
import java.util.List;

/**
 * List adapter to display profile names, the number of items in their profile folder, and a checkbox
 * indicating whether we should auto-save that profile's photos.
 */
public class FreetimeProfileListAdapter extends ArrayAdapter<Integer> {
    /**
     * Used as the log tag when a thumbnail fails to load.
     */
    public static final String TAG = FreetimeProfileListAdapter.class.getName();

    private final Context context;
    private final ImageProcessPipelineFactory pipelineFactory;
    private final AmazonUserManager userManager;
    final ThorFreeTime freeTime;
    private final String noMediaString;
    /**
     * These strings and the next one are read once in the constructor and appended after the file
     * count in the details line.
     */
    private String itemSingularString;
    private String itemPluralString;
    private final TagDao tagDao;

    public FreetimeProfileListAdapter(Context context,
                                      List<Integer> profileIds,
                                      ThorFreeTime freetime,
                                      TagDao tagDao,
                                      ImageProcessPipelineFactory imagePipeline) {
        // The layout passed here is the same one getView inflates itself, and the profile id list
        // becomes the adapter's items that getItem returns.
        super(context, R.layout.folder_selection_entry, profileIds);

        this.context = context;
        this.pipelineFactory = imagePipeline;
        // The user service is cast to AmazonUserManager, which getView asks for each profile's
        // display name.
        userManager = (AmazonUserManager) context.getSystemService(Context.USER_SERVICE);

        this.freeTime = freetime;
        this.noMediaString = context.getResources().getString(R.string.adrive_gallery_common_freetime_settings_no_photos);
        this.itemSingularString = context.getResources().getString(R.string.adrive_gallery_common_item_string);
        this.itemPluralString = context.getResources().getString(R.string.adrive_gallery_common_items_string);
        this.tagDao = tagDao;
    }

    /**
     * Caches a row's child views together with the row's current image pipeline. One holder lives
     * with each inflated row as its tag, and it registers itself as that pipeline's callback.
     */
    final class ViewHolder implements SicsImageCallback {
        ImageView profileImage;
        TextView profileName;
        TextView profileDetails;
        CheckBox checkbox;
        ImageProcessPipeline pipeline;


        public ViewHolder(View row) {
            profileImage = (ImageView) row.findViewById(R.id.foldericon);
            profileName = (TextView) row.findViewById(R.id.foldername);
            profileDetails = (TextView) row.findViewById(R.id.folderdetails);
            checkbox = (CheckBox) row.findViewById(R.id.folder_settings_checkBox);
        }

        /** when image loads, set the src in the view **/
        @Override
        public void onImageLoaded(Drawable drawable) {
            profileImage.setImageDrawable(drawable);
        }

        /** when image unloads, show the placeholder in the view **/
        @Override
        public void onImageUnloaded() {
            // Also used directly by getView when the profile has no camera folder or no single
            // matching folder tag.
            profileImage.setImageResource(R.drawable.image_placeholder);
        }

        /** if an error occurs, do nothing - just log glogger event **/
        @Override
        public void onImageError(String imageId, Exception e) {
            GLogger.ex(TAG, "error loading image", e);
        }
    } // ViewHolder

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder attached as the tag. Otherwise the holder created with that row is reused.
        if (convertView == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.folder_selection_entry, parent, false);

            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        final Integer profileId = getItem(position);

        // A null item leaves the row exactly as it was last bound.
        if (profileId != null) {
            holder.profileName.setText(userManager.getUserNameForUser(profileId));
            File cameraFile = ThorFreeTime.getCameraFileFromProfileId(profileId);

            // if there is an existing image pipeline, cancel the previous pipeline.
            // (this can happen when we scroll the pages)
            if (holder.pipeline != null) {
                // The callback is removed before cancelling, so a late result from the old
                // pipeline cannot put the previous profile's image into this reused row.
                holder.pipeline.removeCallback(holder);
                holder.pipeline.cancel();
                holder.pipeline = null;
            }
            if (cameraFile != null) {
                List<Tag> tags = tagDao.getTagsByPathPrefix(TagType.LOCAL_FOLDER, cameraFile.getAbsolutePath());
                // Only a single matching LOCAL_FOLDER tag drives the thumbnail. Zero or several
                // matches fall back to the placeholder.
                if (tags.size() == 1) {
                    holder.pipeline = pipelineFactory.createNewPipeline(tags.get(0));
                    holder.pipeline.addCallback(holder);
                    holder.pipeline.start();
                } else {
                    holder.onImageUnloaded();
                }

            } else {
                holder.onImageUnloaded();
            }


            if (cameraFile != null) {
                FolderUtil.FolderSizeResult folderSizeResult = FolderUtil.folderSize(cameraFile);
                DebugAssert.assertTrue(folderSizeResult != null, "folderSizeResult returned null!");

                // Only a count above 1 takes the plural word. For example, 3 files gives the
                // formatted byte size, a comma, then 3 followed by the plural string, while 1 file
                // takes the singular.
                String itemString = folderSizeResult.files > 1 ? itemPluralString : itemSingularString;
                holder.profileDetails.setText(Formatter.formatShortFileSize(context, folderSizeResult.bytes) +
                                              ", " + folderSizeResult.files + itemString);
            } else {
                holder.profileDetails.setText(noMediaString);
            }
            // Clearing the listener first keeps setChecked from firing the listener this recycled
            // row held for its previous profile, which would otherwise write the new state to that
            // profile.
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(freeTime.isAutoSaved(profileId));

            // The new listener captures this row's profileId, so each toggle updates auto-save for
            // that profile and then logs an enabled or disabled metric.
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    freeTime.setAutoSaved(profileId, isChecked);
                    if (isChecked) {
                        freeTime.getProfiler().trackEvent(ThorFreeTime.MetricsEvent.AutoSaveChildEnabled);
                    } else {
                        freeTime.getProfiler().trackEvent(ThorFreeTime.MetricsEvent.AutoSaveChildDisabled);
                    }
                }
            });

        }
        return row;
    }
}
