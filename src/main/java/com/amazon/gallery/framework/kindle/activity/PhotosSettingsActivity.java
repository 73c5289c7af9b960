/*
 * Shows the photo app's settings screen and keeps the automatic photo and video backup switches,
 * their dependent options and a cloud storage usage bar in step with shared preferences. In
 * onCreate the screen is built from XML, both backup toggles are routed to onPreferenceChange, and
 * the folder and WAN options are enabled only while at least one toggle is on. Each onResume
 * starts a storage fetch whose listener fills in the usage bar on the UI thread. The static
 * setters let other screens change the same preference keys without this activity. Toggle changes,
 * from either route, are reported through onAutoSaveChanged with their source.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.metrics.amazoninsights.AmazonInsightsHelper;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanAwareApplication;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.framework.data.messaging.TagAutoSaveChangedEvent;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.util.KindleSearch;
import com.amazon.gallery.framework.kindle.util.StorageInformationFetcher;
import com.amazon.gallery.framework.kindle.util.StorageInformationLoadedListener;
import com.amazon.gallery.framework.kindle.widget.ProgressBarPreference;
import com.amazon.gallery.framework.metrics.customer.CustomerMetricsHelper;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.adrive.operations.StorageInformation;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.upload.UploadPreferences;
import com.amazon.photos.R;

public abstract class PhotosSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String TAG = PhotosSettingsActivity.class.getName();
    /**
     * Read once in onCreate, so it must be set before the activity is created for the WAN option
     * to stay on the screen.
     */
    public static boolean deviceHasWAN = false;

    public enum AutoSaveSource {
        Dialog,
        Settings,
        OOBE
    }

    /**
     * Cached in onCreate so updateEnabledOptions can toggle them; either may be null, and both
     * null checks below depend on that.
     */
    protected Preference folderSettings;
    protected Preference wanAllowed;
    /**
     * Replaced with a new instance on every onResume and dropped in onDestroy.
     */
    private StorageInformationFetcher storageInformationFetcher = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photos_settings_layout);
        addPreferencesFromResource(R.xml.photos_settings);

        // The listener is the activity itself, so both toggles are handled by onPreferenceChange,
        // which can veto the change.
        final Preference photoBackupOn = findPreference("auto_upload_photos_key");
        photoBackupOn.setOnPreferenceChangeListener(this);

        final Preference videoBackupOn = findPreference("auto_upload_videos_key");
        videoBackupOn.setOnPreferenceChangeListener(this);

        // Cache setting keys
        folderSettings = findPreference("folder_settings_button");
        wanAllowed = findPreference("wan_allowed_key");

        // If not Wireless WAN, don't show the WAN setting option
        if (!deviceHasWAN) {
            // The preference object is still held in wanAllowed after removal, so later enable or
            // disable calls act on a detached preference.
            getPreferenceScreen().removePreference(wanAllowed);
        }

        // Dependent options start enabled only if photo or video backup is already on in the saved
        // preferences.
        final boolean isAutoUploadEnabled = getAutoUploadEnabled();
        updateEnabledOptions(isAutoUploadEnabled);

        final ProgressBarPreference progressBarPreference = (ProgressBarPreference) findPreference("storage_setting_key");
        // Shows an empty bar of 0 out of 100 until onStorageInformationLoaded replaces both
        // values.
        progressBarPreference.setProgress(0, 100);
        AmazonInsightsHelper amazonInsightsHelper = ((BeanAwareApplication) getApplication()).getBeanFactory().getBean(Keys.AMAZON_INSIGHTS_HELPER);
        amazonInsightsHelper.loadABText(this, "Unlimited Cloud Storage", "ShowText", "UnlimitedPhotoText", new AmazonInsightsHelper.TextLoadedListener() {
            @Override
            public void onTextLoaded(final String text) {
                // Posted to the UI thread because the hint text changes a preference view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPreference.setHintText(text);
                    }
                });
            }
        });

    }

    /**
     * True when either media type has backup on; the defaults of false mean a fresh install
     * reports false.
     */
    protected final boolean getAutoUploadEnabled() {
        return getAutoUploadEnabledForPhotos() || getAutoUploadEnabledForVideos();
    }

    private boolean getAutoUploadEnabledForPhotos() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "auto_upload_photos_key", false);
    }

    private boolean getAutoUploadEnabledForVideos() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "auto_upload_videos_key", false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh fetcher is wired with its client, connectivity check and executor before
        // fetchStorageInformation, which is called last.
        storageInformationFetcher = new StorageInformationFetcher();
        storageInformationFetcher.setRestClient(getRestClient());
        storageInformationFetcher.setNetworkConnectivity(new NetworkConnectivity(this));
        storageInformationFetcher.setNetworkExecutor(NetworkExecutor.getInstance());
        final StorageInformationLoadedListener storageInformationLoadedListener = new StorageInformationLoadedListener() {
            @Override
            public void onSetBuyStorageInformation(final Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ProgressBarPreference progressBarPreference = (ProgressBarPreference) findPreference("storage_setting_key");
                        progressBarPreference.setSecondaryTitle(getString(R.string.adrive_gallery_common_settings_manage_storage));
                        progressBarPreference.setSecondaryTitleColor(getResources().getColor(R.color.highlight_orange));
                        // Once this data arrives, tapping the storage row opens the supplied
                        // intent; returning false lets normal preference click handling continue.
                        progressBarPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                startActivity(intent);
                                return false;
                            }
                        });
                    }
                });
            }

            @Override
            public void onStorageInformationLoaded(final StorageInformation storageInformation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ProgressBarPreference progressBarPreference = (ProgressBarPreference) findPreference("storage_setting_key");
                        if (progressBarPreference != null) {
                            // Bytes are divided by 1.0737418E9 and labelled GB; below 0.01 the
                            // value is scaled by 1000 and labelled MB, so 5,000,000 bytes gives
                            // about 0.00466 GB, shown as about 4.66 MB.
                            float usedGigabytes = (float) storageInformation.usedSpace / 1.0737418E9f;
                            String usedSpaceLabel = "GB";
                            if (usedGigabytes < 0.01) {
                                usedGigabytes *= 1000;
                                usedSpaceLabel = "MB";
                            }

                            final float totalGigaBytes = (float) storageInformation.totalSpace / 1.0737418E9f;
                            String totalSpaceLabel = "GB";
                            final String storageText = String.format(getString(R.string.adrive_gallery_common_settings_storage_subheader),
                                    usedGigabytes, usedSpaceLabel, totalGigaBytes, totalSpaceLabel);
                            progressBarPreference.setSummary(storageText);
                            // Used and total are divided by the same factor, so the bar keeps
                            // their ratio: 2,000,000,000 of 5,000,000,000 bytes gives about 1862
                            // of 4656.
                            progressBarPreference.setProgress((int)(storageInformation.usedSpace / 1.073741E6f), (int)(storageInformation.totalSpace / 1.073741E6f));
                        }
                    }
                });
            }
        };
        storageInformationFetcher.setStorageInformationLoadedListener(storageInformationLoadedListener);
        // Nothing is done after the fetch; the listener above carries all updates.
        storageInformationFetcher.setPostFetchRunnable(new Runnable() {
            @Override
            public void run() {
            }
        });
        storageInformationFetcher.fetchStorageInformation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases what onResume attached so the fetcher no longer references this activity or its
        // listener.
        storageInformationFetcher.setNetworkConnectivity(null);
        storageInformationFetcher.setRestClient(null);
        storageInformationFetcher.setNetworkExecutor(null);
        storageInformationFetcher.setStorageInformationLoadedListener(null);
        storageInformationFetcher = null;

    }

    /**
     * Applies the same value to both media types; each setter writes its own key and reports its
     * own metrics event.
     */
    public static void setAutoUploadEnabled(Context context, boolean enabled, AutoSaveSource source) {
        setAutoUploadEnabledForPhotos(context, enabled, source);
        setAutoUploadEnabledForVideos(context, enabled, source);
    }

    public static void setAutoUploadEnabledForPhotos(Context context, boolean enabled, AutoSaveSource source) {
        // apply() saves asynchronously; a null source stores the value without tracking a metrics
        // event.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("auto_upload_photos_key", enabled)
                .apply();
        if (source != null) {
            onAutoSaveChanged(context, source, MediaType.PHOTO, enabled);
        }
    }

    public static void setAutoUploadEnabledForVideos(Context context, boolean enabled, AutoSaveSource source) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("auto_upload_videos_key", enabled)
                .apply();
        if (source != null) {
            onAutoSaveChanged(context, source, MediaType.VIDEO, enabled);
        }
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean incrementState = false;
        boolean updateEnabledOptions = false;
        // Without an active account the change is not accepted: dependent options are disabled and
        // the add-account screen is opened.
        if (!((BeanAwareApplication) getApplication()).getBeanFactory().getBean(Keys.ACCOUNT_ACCESSOR).hasActiveAccount()) {
            final SharedPreferences.Editor edit = preference.getEditor();
            edit.putBoolean(preference.getKey(), !preference.isEnabled()).commit();
            updateEnabledOptions(false);
            startActivity(new Intent("com.amazon.dcp.sso.AddAccount"));
        } else {
            // newValue is the toggle's new state, so dependent options follow it unless the other
            // media type keeps them on.
            updateEnabledOptions = (Boolean) newValue;
            if (preference.getKey().equals("auto_upload_photos_key")) {
                incrementState = true;
                // Turning photos off while videos are on gives false or true, so folder and WAN
                // options stay enabled.
                updateEnabledOptions |= getAutoUploadEnabledForVideos();
                onAutoSaveChanged(getApplication(), AutoSaveSource.Settings, MediaType.PHOTO, (Boolean)newValue);
            } else if (preference.getKey().equals("auto_upload_videos_key")) {
                incrementState = true;
                updateEnabledOptions |= getAutoUploadEnabledForPhotos();
                onAutoSaveChanged(getApplication(), AutoSaveSource.Settings, MediaType.VIDEO, (Boolean)newValue);
            }

            if (incrementState) {
                final TagAutoSaveChangedEvent tagAutoSaveChangedEvent = new TagAutoSaveChangedEvent();
                // The runnable reads the saved flags when it runs rather than newValue, then
                // clears temporary sync states for each media type whose backup is off.
                tagAutoSaveChangedEvent.postRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ((BeanAwareApplication) getApplication()).getBeanFactory().getBean(Keys.TAG_DAO)
                                .removeTemporarySyncStates(!getAutoUploadEnabledForPhotos(), !getAutoUploadEnabledForVideos());
                    }
                };
                GlobalMessagingBus.post(tagAutoSaveChangedEvent);
                updateEnabledOptions(updateEnabledOptions);
            }

        }
        // Returns true only for the two backup keys with an account present, and Android saves the
        // new value only when this listener returns true.
        return incrementState;
    }

    /**
     * Enables or disables the folder and WAN options together, skipping either one that was not
     * found.
     */
    public void updateEnabledOptions(boolean updateEnabledOptions) {
        if (wanAllowed != null) {
            wanAllowed.setEnabled(updateEnabledOptions);
        }

        if (folderSettings != null) {
            folderSettings.setEnabled(updateEnabledOptions);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return KindleSearch.launchSearch(this);
    }

    protected abstract RestClient getRestClient();

    /**
     * Reports a backup toggle change, taking the profiler from an application or bean-aware
     * activity; any other context tracks nothing.
     */
    private static void onAutoSaveChanged(Context context, AutoSaveSource source, MediaType mediaType, boolean on) {
        Profiler profiler = null;
        if (context instanceof BeanAwareApplication) {
            BeanAwareApplication app = (BeanAwareApplication) context;
            profiler = app.getBeanFactory().getBean(Keys.PROFILER);
        } else if (context instanceof BeanAwareActivity) {
            BeanAwareActivity activity = (BeanAwareActivity) context;
            profiler = activity.getApplicationBean(Keys.PROFILER);
        }
        if (profiler != null) {
            UploadPreferences.MetricsEvent metricsEvent;
            // Each media type and on state maps to its own enable or disable event; any other type
            // returns without tracking.
            switch (mediaType) {
                case PHOTO:
                    metricsEvent = on ? UploadPreferences.MetricsEvent.EnableAutoPhotoSave : UploadPreferences.MetricsEvent.DisableAutoPhotoSave;
                    break;

                case VIDEO:

                    metricsEvent = on ? UploadPreferences.MetricsEvent.EnableAutoVideoSave : UploadPreferences.MetricsEvent.DisableAutoVideoSave;
                    break;

                default:
                    return;
            }
            // Events are grouped under the UploadPreferences class name and tagged with the source
            // name, such as Settings or OOBE.
            profiler.trackEvent(UploadPreferences.class.getSimpleName(), metricsEvent.toString(),
                    CustomerMetricsHelper.getExtraEventTag(source.name()));
        }
    }
}
