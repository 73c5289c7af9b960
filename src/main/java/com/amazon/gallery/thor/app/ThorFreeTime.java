/*
 * Manages child-profile photo behaviour. Construction reads the profile role; for a child it turns
 * off auto upload, hides the upload notification, enables cloud sync and watches new camera items,
 * and for every profile it watches tag additions. Each profile's auto-save flag lives in
 * SharedPreferences named by profile id and is mirrored onto LOCAL_FOLDER tags as AUTO_SAVE or
 * NO_AUTO_SAVE, with a TagAutoSaveChangedEvent posted on the global bus.
 * syncFreeTimeAsynchronously reconciles tags with those flags in the background, then media-scans
 * the per-profile directories; once the scan completes it runs a media store sync and posts
 * FreetimeMediaScanFinished with the caller's version.
 */
package com.amazon.gallery.thor.app;

import amazon.os.AmazonUserManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.provider.Settings;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.android.util.HouseholdUtils;
import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaPropertyObserver;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemDaoChangeList;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreScanHelper;
import com.amazon.gallery.framework.data.dao.sqlite.mediastore.MediaStoreSyncProvider;
import com.amazon.gallery.framework.data.dao.tag.TagAllTagObserver;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.messaging.TagAutoSaveChangedEvent;
import com.amazon.gallery.framework.kindle.AutoUploadNotification;
import com.amazon.gallery.framework.kindle.activity.PhotosSettingsActivity;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.http.senna.sync.manager.ADriveSyncManager;
import com.amazon.gallery.framework.network.upload.UploadPreferences;
import com.aviary.android.feather.Maturity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ThorFreeTime {
    static final String TAG = ThorFreeTime.class.getName();
    private final Context context;
    private ComponentProfiler profiler;
    /**
     * Fixed at construction; true only when this profile's USER_ROLE is exactly "CHILD".
     */
    private final boolean isFreeTime;
    private final AmazonUserManager userManager;
    private TagDao tagDao;
    private MediaItemDao mediaItemDao;
    private final int myProfileId;
    /**
     * Stays null until setMediaStoreSyncProvider is called; while null, a finished scan neither
     * syncs the media store nor posts FreetimeMediaScanFinished.
     */
    MediaStoreSyncProvider mediaStoreSyncProvider;

    public ThorFreeTime(Context context, ADriveSyncManager aDriveSyncManager, TagDao tagDao, MediaItemDao mediaItemDao, Profiler profiler) {
        this.context = context;
        this.tagDao = tagDao;
        this.mediaItemDao = mediaItemDao;
        // Used only by getFreetimeProfiles to test each profile id for a child user.
        this.userManager = (AmazonUserManager) context.getSystemService("user");
        this.myProfileId = MultipleProfileHelper.myProfileId();
        // Calling equals on the constant turns a missing (null) role into false instead of
        // throwing.
        this.isFreeTime = "CHILD".equals(MultipleProfileHelper.getStringForProfile(context.getContentResolver(), "USER_ROLE", MultipleProfileHelper.myProfileId()));

        if (this.isFreeTime) {
            // Child profile: auto upload is turned off.
            if (new UploadPreferences(context).isAutoUploadEnabled()) {
                // Only switched off when currently on, so the settings call is skipped for
                // profiles already opted out.
                PhotosSettingsActivity.setAutoUploadEnabled(context, false, null);
            }

            // No upload notification to the child
            AutoUploadNotification.shouldNotShowNotification(context);

            // Enable Sync
            aDriveSyncManager.setEnabled();
            // Field initializers run before the constructor body, so both anonymous observers
            // already exist when registered here.
            mediaItemDao.registerObserverByProperty(mediaPropertyObserver, CommonMediaProperty.CAMERA);
        }
        // Registered for every profile, so a parent profile also sets the auto-save properties of
        // newly added child folders.
        tagDao.registerObserver(tagAllTagObserver);
        this.profiler = new ComponentProfiler(profiler, ThorFreeTime.class);
    }

    /**
     * Maps the secure SAFEMODE_EXPERIENCE setting to a theme; a missing or unrecognised value
     * falls back to PARENT.
     */
    public static ProfileState getUserTheme(Context context) {
        String safemode = Settings.Secure.getString(context.getContentResolver(), "SAFEMODE_EXPERIENCE");
        if ("TEEN".equals(safemode)) {
            return ProfileState.TEENTIME;

        } else if ("TWEEN".equals(safemode)) {
            return ProfileState.TWEENTIME;

        } else if ("KFT".equals(safemode)) {
            return ProfileState.FREETIME;
        }

        return ProfileState.PARENT;
    }

    public final boolean isFreeTime() {
        return this.isFreeTime;
    }

    public static String getFreeTimeLocation() {
        return "/data/securedStorageLocation/com.amazon.camera/FreeTime";
    }

    public final String getMyFreeTimeLocation() {
        // For profile 12 on a child profile this gives ".../FreeTime/12"; non-child profiles get
        // null.
        return isFreeTime ? getFreeTimeLocation() + "/" + this.myProfileId : null;
    }

    public final String getOwnerName(int profileId) {
        String result = null;
        try {
            // A NullPointerException from the lookup is swallowed, so callers must handle a null
            // name.
            result = MultipleProfileHelper.getUserName(this.context, profileId);
        } catch (NullPointerException e) {
        }
        return result;
    }

    public static int getProfileIdByPath(String localPath) {
        int profileId = -1;

        // /data/securedStorageLocation/com.amazon.camera/FreeTime/[0]
        String uid_str = localPath.substring(localPath.lastIndexOf("/") + 1);
        // isNumeric accepts digits only, so a sign or any letter makes the result -1 and logs an
        // error.
        if (!"".equals(uid_str) && StringUtils.isNumeric(uid_str)) {
            profileId = Integer.parseInt(uid_str);
        } else {
            GLogger.e(TAG, "profile id from path is not a number... id: %s", uid_str);
        }
        return profileId;
    }

    public static String getChildPreferenceId(int profileId) {
        // One preference file per profile, e.g. profile 12 uses "ProfilePreferences12".
        return "ProfilePreferences" + profileId;
    }

    public static File getCameraFileFromProfileId(int profileId) {
        File userDataDir = new File(getFreeTimeLocation(), Integer.toString(profileId));
        // Null signals that the profile has no camera directory yet, which setAutoSaved treats as
        // "no tag".
        if (!userDataDir.exists()) {
            return null;
        } else {
            return userDataDir;
        }
    }

    public final void setAutoSaved(int profileId, boolean save) {
        Tag tag = null;

        File userDataDir = getCameraFileFromProfileId(profileId);
        if (userDataDir != null) {
            // The folder tag is used only when exactly one LOCAL_FOLDER tag matches the directory
            // prefix; zero or several matches leave tag null, so only the preference is written.
            List<Tag> tags = tagDao.getTagsByPathPrefix(TagType.LOCAL_FOLDER, userDataDir.getAbsolutePath());
            if (tags.size() == 1) {
                tag = tags.get(0);
            }
        }

        setAutoSaved(profileId, save, tag);
    }

    protected final void setAutoSaved(int profileId, boolean save, final Tag tag) {
        // The preference is always written, even when no tag is given or the tag already matches.
        getProfilePreferences(profileId).edit().putBoolean("Autosave", save).apply();

        if (tag != null) {
            // The tag is touched only when its AUTO_SAVE state differs from the requested value,
            // so repeated calls save nothing and post no event.
            if (save != tag.hasProperty(TagProperty.AUTO_SAVE)) {
                TagAutoSaveChangedEvent event = new TagAutoSaveChangedEvent();

                if (save) {
                    tag.setProperty(TagProperty.AUTO_SAVE);
                } else {
                    tag.setProperty(TagProperty.NO_AUTO_SAVE);
                    // Only disabling attaches follow-up work: the event's postRunnable removes the
                    // tag's temporary sync states.
                    event.postRunnable = new Runnable() {
                        @Override
                        public void run() {
                            tagDao.removeTemporarySyncStates(tag, true, true, true);
                        }
                    };
                }

                // The tag is saved before the event is posted, so the save call has returned
                // before any listener receives the event.
                tagDao.save(tag, true);
                GlobalMessagingBus.post(event);
            }
        }
    }

    public final SharedPreferences getProfilePreferences(int profileId) {
        return context.getSharedPreferences(getChildPreferenceId(profileId), Context.MODE_PRIVATE);
    }

    public final boolean isAutoSaved(int profileId) {
        // The effective flag is true if either the profile's own preference or the household auto
        // cloud upload setting for that profile is on.
        return getProfilePreferences(profileId).getBoolean("Autosave", false)
                || HouseholdUtils.isAutoCloudUploadPhotosEnabled(context.getContentResolver(), profileId);
    }

    private final TagAllTagObserver tagAllTagObserver = new TagAllTagObserver() {
        @Override
        public void onTagsChanged(ChangeList<Tag> changeList) {
            // Copied into a new set because filter's result is read back from the set passed to
            // it, leaving the change list itself untouched.
            Set<Tag> changes = new HashSet<Tag>(changeList.getChangeListForType(ChangeList.ChangeType.ADDED));
            tagDao.filter(changes, TagProperty.FREETIME, true);
            if (!changes.isEmpty()) {
                for (Tag tag : changes) {
                    int profileId = ThorFreeTime.getProfileIdByPath(tag.getLocalPath());
                    // Remembers the profile's own preference so the write made by setAutoSaved can
                    // be undone below.
                    boolean localSaved = ThorFreeTime.this.getProfilePreferences(profileId).getBoolean("Autosave", false);
                    // Passes the effective value, e.g. own preference false with household upload
                    // on sets AUTO_SAVE on the tag.
                    ThorFreeTime.this.setAutoSaved(profileId, ThorFreeTime.this.isAutoSaved(profileId), tag);
                    // Restores the saved preference, so in that example the stored flag stays
                    // false while the tag keeps AUTO_SAVE.
                    ThorFreeTime.this.getProfilePreferences(profileId).edit().putBoolean("Autosave", localSaved).apply();
                }

                // Saves the whole filtered batch, including tags setAutoSaved already saved.
                tagDao.save(changes, true);
            }
        }
    };

    private final MediaPropertyObserver mediaPropertyObserver = new MediaPropertyObserver() {
        @Override
        public void onMediaItemCollectionChanged(MediaProperty property, MediaItemDaoChangeList changeList) {
            // Only added items trigger the broadcast; updates and removals are ignored.
            Set<MediaItem> changes = changeList.allChangeList.getChangeListForType(ChangeList.ChangeType.ADDED);
            if (!changes.isEmpty()) {
                Intent intent = new Intent();
                intent.setAction("com.amazon.photos.FreeTimeCamera");
                intent.setPackage(ThorFreeTime.this.context.getPackageName());
                // The intent is limited to this app's package and sent to profile 0.
                MultipleProfileHelper.sendBroadcastToProfile(ThorFreeTime.this.context, intent, 0, null);
            }
        }
    };

    public final void setMediaStoreSyncProvider(MediaStoreSyncProvider mediaStoreSyncProvider) {
        this.mediaStoreSyncProvider = mediaStoreSyncProvider;
    }

    /**
     * syncVersion is only carried through to the FreetimeMediaScanFinished event so listeners can
     * match it to this request.
     */
    public final void syncFreeTimeAsynchronously(final int syncVersion) {
        new AsyncTask() {

            protected final Object doInBackground(Object[] args) {
                // first thing - update tag auto save properties and persist them
                boolean madeChanges = false;
                List<Tag> tags = ThorFreeTime.this.tagDao.getTagsByProperty(TagType.LOCAL_FOLDER, TagProperty.FREETIME);
                for (Tag tag : tags) {
                    int profileId = ThorFreeTime.getProfileIdByPath(tag.getLocalPath());
                    // Tags whose path does not end in a number give -1 and are skipped.
                    if (profileId >= 0) {
                        boolean autosaved = isAutoSaved(profileId);
                        if (autosaved != tag.hasProperty(TagProperty.AUTO_SAVE)) {
                            madeChanges = true;
                            if (autosaved) {
                                tag.setProperty(TagProperty.AUTO_SAVE);
                            } else {
                                tag.setProperty(TagProperty.NO_AUTO_SAVE);
                            }
                        }
                    }
                }
                if (madeChanges) {
                    // All FREETIME tags are saved in one batch and a single event is posted,
                    // without the postRunnable that setAutoSaved attaches when disabling.
                    tagDao.save(tags, true);

                    GlobalMessagingBus.post(new TagAutoSaveChangedEvent());
                }


                File file;
                List<File> files = new ArrayList();
                // A child profile scans only the entries in its own directory; other profiles scan
                // the entries one level inside each subdirectory of the FreeTime root.
                if (isFreeTime) {
                    file = new File(getMyFreeTimeLocation());
                    File[] fileArr = file.listFiles();
                    // listFiles returns null when the directory is missing or cannot be read,
                    // which leaves the list empty.
                    if (fileArr != null) {
                        files.addAll(Arrays.asList(fileArr));
                    }

                } else {
                    file = new File(getFreeTimeLocation());
                    // Only directories pass, so plain files lying directly in the FreeTime root
                    // are not scanned.
                    File[] files_arr = file.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });

                    if (files_arr != null) {
                        File[] subDirs = files_arr;
                        int subDirCount = subDirs.length;
                        for (int index = 0; index < subDirCount; index++) {
                            File subDir = subDirs[index];
                            File[] subDirFiles = subDir.listFiles();
                            if (subDirFiles != null) {
                                files.addAll(Arrays.asList(subDirFiles));
                            }
                        }
                    }

                }
                // With nothing to scan, no media store sync runs and no FreetimeMediaScanFinished
                // event is posted.
                if (!files.isEmpty()) {
                    String[] paths = new String[files.size()];
                    for (int i = 0; i < files.size(); i++) {
                        paths[i] = files.get(i).getAbsolutePath();
                    }

                    MediaStoreScanHelper mediaStoreScanHelper = new MediaStoreScanHelper();
                    Context scanContext = ThorFreeTime.this.context;
                    MediaStoreScanHelper.OnCompleteCallback scanCallback = new MediaStoreScanHelper.OnCompleteCallback() {

                        public final void onComplete() {
                            // The provider field is read when the scan completes, so a provider
                            // set after the sync started is still used.
                            if (mediaStoreSyncProvider != null) {
                                GLogger.i(TAG, "Start media store sync in free time");

                                mediaStoreSyncProvider.syncMediaStore(true);

                                GLogger.i(TAG, "Finish media store sync in free time");

                                GlobalMessagingBus.post(new FreetimeMediaScanFinished(syncVersion));
                            }
                        }
                    };
                    mediaStoreScanHelper.scanFiles(scanContext, paths, scanCallback);
                }
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void syncFreeTimeAsynchronously() {
        // -1 is passed as the version when the caller does not supply one.
        syncFreeTimeAsynchronously(-1);
    }

    public final List<Integer> getFreetimeProfiles() {
        // Profile order is kept; only ids the user manager reports as children are returned.
        int[] profileIds = MultipleProfileHelper.getProfileIds(context);

        List<Integer> freetimeProfileIds = new ArrayList();
        int profileCount = profileIds.length;
        for (int i = 0; i < profileCount; i++) {
            int profileId = profileIds[i];
            if (this.userManager.isUserAChild(profileId)) {
                freetimeProfileIds.add(profileId);
            }
        }
        return freetimeProfileIds;
    }

    public final ComponentProfiler getProfiler() {
        return this.profiler;
    }

    public enum MetricsEvent {
        AutoSaveChildEnabled,
        AutoSaveChildDisabled
    }

    public enum ProfileState {
        /**
         * TWEENTIME and TEENTIME both map to Maturity.TEENTIME, so they share a maturity level.
         */
        FREETIME(Maturity.FREETIME), TWEENTIME(Maturity.TEENTIME), TEENTIME(Maturity.TEENTIME), PARENT(Maturity.ADULT);

        private final Maturity maturity;

        ProfileState(Maturity maturity) {
            this.maturity = maturity;
        }

        public final Maturity getMaturity() {
            return this.maturity;
        }
    }

    /**
     * Posted once the scan and media store sync finish; syncVersion is the value given to
     * syncFreeTimeAsynchronously, or -1 from the no-argument overload.
     */
    public static final class FreetimeMediaScanFinished {
        public final int syncVersion;

        public FreetimeMediaScanFinished(int syncVersion) {
            this.syncVersion = syncVersion;
        }
    }
}
