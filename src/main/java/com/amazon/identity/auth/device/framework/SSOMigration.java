package com.amazon.identity.auth.device.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.SessionUserChangedToAccountForPackageChangedAdpater;
import com.amazon.identity.auth.attributes.CorPfmLogic;
import com.amazon.identity.auth.device.credentials.AnonymousAccountCredentials;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactory;
import com.amazon.identity.auth.device.storage.DatabaseCleaner;
import com.amazon.identity.auth.device.storage.DirtyDataSyncingService;
import com.amazon.identity.auth.device.storage.LambortishClock;
import com.amazon.identity.auth.device.utils.AndroidUsersHelper;
import com.amazon.identity.auth.device.utils.CentralApkUtils;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.StreamUtils;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.auth.device.utils.UnitTestUtils;
import com.amazon.identity.platform.migrator.PlatformSSODataMigrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * This class handles migrating MAP versions. This class requires each version to increment
 * by 1 and for migration to occur from the previous version.
 * 
 */
public final class SSOMigration
{
    private static final String TAG = SSOMigration.class.getName();

    /**
     * Each constant is both a stored version number and the 1-based position of its task in
     * mMigrationTasks, so DCP_SSO_SPLIT_VERSION (1) runs mMigrationTasks[0]. A new version needs a
     * new constant one above the last, a task appended at that same position, and
     * CURRENT_SSO_VERSION moved to it.
     */
    public static final int DCP_SSO_SPLIT_VERSION = 1;
    public static final int SSO_INTL_VERSION = 2;
    public static final int INIT_DATA_STORAGE_VERSION = 3;
    public static final int DISABLE_UNNEEDED_MANIFEST_COMPONENTS_VERSION = 4;

    /** This must be set to the latest version to migrate to */
    public static final int CURRENT_SSO_VERSION = DISABLE_UNNEEDED_MANIFEST_COMPONENTS_VERSION;

    /**
     * A list of {@link PlatformToComponentMappings} whose components will be disabled in the
     * manifest when they are not valid on this platform.
     */
    private static final List<PlatformToComponentMappings> THIRD_PARTY_ONLY_COMPONENTS_DISABLE = Arrays
            .asList(new PlatformToComponentMappings[]{new PlatformToComponentMappings(
                    DirtyDataSyncingService.class)
            {
                @Override
                public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform)
                {
                    return DirtyDataSyncingService.isValidOnThisPlatform(platform);
                }
            }, new PlatformToComponentMappings(DatabaseCleaner.DatabaseCleaningService.class)
            {
                @Override
                public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform)
                {
                    return DatabaseCleaner.DatabaseCleaningService.isValidOnThisPlatform(platform);
                }
            }, new PlatformToComponentMappings(
                    SessionUserChangedToAccountForPackageChangedAdpater.class)
            {
                @Override
                public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform)
                {
                    return SessionUserChangedToAccountForPackageChangedAdpater
                            .isValidOnThisPlatform(platform);
                }
            }});

    /**
     * A list of {@link PlatformToComponentMappings} whose components will be enabled in the
     * manifest when they are valid on this platform.
     */
    private static final List<PlatformToComponentMappings> THIRD_PARTY_ONLY_COMPONENTS_ENABLE = Arrays
            .asList(new PlatformToComponentMappings[]{new PlatformToComponentMappings(
                    LambortishClock.ChangeTimestampsBroadcastReceiver.class)
            {
                @Override
                public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform)
                {
                    return LambortishClock.ChangeTimestampsBroadcastReceiver
                            .isValidOnThisPlatform(platform);
                }
            }});

    /**
     * One instance per process. The context from the first getInstance call is the one every later
     * migration uses.
     */
    private static SSOMigration sSSOMigrator;

    final private Context mContext;
    final private PlatformWrapper mPlatform;
    final private AmazonAccountManager mAmznAcctMan;
    final private DataStorage mStorage;

    /**
     * Each migration task is run if the stored MAP version is less than the index of the
     * {@link MigrationTask} plus 1. Therefore this needs to be lock step with each version.
     */
    final private MigrationTask[] mMigrationTasks;

    /**
     * Gets the singleton instance of this class and initializes it if it hasn't already been
     * initialized.
     * 
     * @return The singleton instance of this class.
     */
    public static synchronized SSOMigration getInstance(final Context context)
    {
        // The method is synchronized, so concurrent first calls still build only one instance.
        // Contexts passed on later calls are ignored.
        if (null == sSSOMigrator)
        {
            sSSOMigrator = new SSOMigration(context);
        }
        return sSSOMigrator;
    }

    /**
     * Creates an object to allow performing MAP version migrations. This should only be created
     * from {@link #getInstance(Context)}.
     * 
     * @param context
     *            The {@link Context} wrapped to look up the services used by the migrations.
     */
    private SSOMigration(final Context context)
    {
        // The casts below depend on the wrapped context answering these service names with these
        // exact types. A mismatch fails here with ClassCastException, before any migration runs.
        mContext = ServiceWrappingContext.create(context);
        mPlatform =
                (PlatformWrapper)mContext
                        .getSystemService("sso_platform");
        mAmznAcctMan =
                (AmazonAccountManager)mContext
                        .getSystemService("dcp_amazon_account_man");
        mStorage =
                ((DataStorageFactory)mContext
                        .getSystemService("dcp_data_storage_factory"))
                        .getDataStorage();

        // The order must match the version constants: index 0 is version 1, and index 3 is version
        // 4. Reordering would make a task run and be recorded under another task's version number.
        mMigrationTasks =
                new MigrationTask[] {doDcpSsoSplitMigration(), doInternationalMigration(),
                        initalizeDatastorage(), disableUnneededManifestComponents()};
    }

    /**
     * Migrates the data from its current version to the most recent version
     */
    public void migrateToCurrent()
    {
        migrateToVersion(CURRENT_SSO_VERSION);
    }

    /**
     * Migrates the stored MAP version step by step up to the supplied version, running each
     * pending migration task in order.
     * 
     * @param targetVersion
     *            The version to update the migration to
     */
    public void migrateToVersion(final int targetVersion)
    {
        // Under unit tests nothing runs and the stored version is left unchanged. This is only
        // logged, not thrown.
        if (UnitTestUtils.isRunningInUnitTest())
        {
            MAPLog.e(TAG, "Not migrating because we are running unit tests");
        }
        else if (ThreadUtils.isRunningOnMainThread())
        {
            // Tasks write preferences with a synchronous commit, and the first task also talks to
            // a bound service and copies files, so the caller must be on a background thread.
            throw new IllegalStateException("Cannot do migration on the main thread!");
        }
        else
        {
            // Tasks are offered for versions 1 up to the smaller of targetVersion and the task
            // count, always in ascending order. With targetVersion 2 and four tasks, tasks 1 and 2
            // are offered. With 0 or less, none are. With 9, all four are. Each task then checks
            // the stored version to decide whether it actually runs.
            for (int ii = 1; ii <= mMigrationTasks.length && targetVersion >= ii; ii++)
            {
                mMigrationTasks[ii - 1].migrate(mContext, ii);
            }
        }
    }

    /**
     * Objects of this class represent tasks that are a part of a migration, and the conditions
     * under which they should be performed
     * 
     */
    private abstract static class MigrationTask
    {
        final private MigrationOptions mMigrationOptions;

        private MigrationTask(final MigrationOptions options)
        {
            mMigrationOptions = options;
        }

        protected abstract void doMigration();

        /**
         * Runs this migration if the stored version is below the supplied version, then stores
         * the supplied version.
         * 
         * @param context
         *            The {@link Context} used to read the stored version and decide whether the
         *            migration applies.
         */
        public synchronized void migrate(final Context context, final int version)
        {
            final SharedPreferences store = getStore(context);
            final int currentMAPVersion = getCurrentMAPVersion(store);
            // The stored version is written only after doMigration returns, so a task that throws
            // is retried on the next migration. It is also written when the options exclude this
            // app, so a skipped task is never reconsidered later.
            if (currentMAPVersion < version)
            {
                if (mMigrationOptions.doMigrate(context))
                {
                    doMigration();
                }
                setCurrentMAPVersion(store, version);
            }
        }
    }

    /**
     * Returns the runtime version of MAP.
     * 
     * @param context
     *            The {@link Context} used to retrieve information about the runtime version.
     * @return The version of MAP that is currently running on the device.
     */
    public static int getMAPVersion(final Context context)
    {
        return getCurrentMAPVersion(getStore(context));
    }

    /**
     * Returns the retrievable (stored) version of MAP on the device.
     * 
     * @return The currently installed retrievable version of the MAP framework.
     */
    private static int getCurrentMAPVersion(final SharedPreferences store)
    {
        // Returns 0 when the key was never written, so a fresh install is offered every task.
        return store.getInt("SSOVersion", 0);
    }

    /**
     * Updates the retrievable version of MAP on the device.
     * 
     * @param newSSOVersion
     *            What to set the currently installed version of MAP to.
     */
    static void setCurrentMAPVersion(final SharedPreferences store, final int newSSOVersion)
    {
        // commit, not apply, so the new version is on disk before this returns.
        store.edit().putInt("SSOVersion", newSSOVersion).commit();
    }

    /**
     * Returns the {@link SharedPreferences} that are used to communicate the retrievable version of
     * MAP on the device.
     * 
     * @param context
     *            The {@link Context} used to open the {@link SharedPreferences}.
     * @return The {@link SharedPreferences} used to communicate what version MAP is at
     */
    static SharedPreferences getStore(final Context context)
    {
        // This file name and the "SSOVersion" key together hold migration progress. Renaming
        // either one reads back 0 and offers every task again.
        return context.getSharedPreferences("SSOInfo.config",
                Context.MODE_PRIVATE);
    }

    /**
     * Task to migrate the user data from the central APK to the MAP framework.
     */
    private MigrationTask doDcpSsoSplitMigration()
    {
        // Runs only in the central APK for the canonical user. Everywhere else the stored version
        // still advances past 1 without any data being copied.
        return new MigrationTask(MigrationOptions.CanonicalCentralAppOnly)
        {
            @Override
            protected void doMigration()
            {
                getDcpSSOData();
            }
        };
    }

    /**
     * Task to migrate the cor and pfm values to the new framework
     */
    private MigrationTask doInternationalMigration()
    {
        return new MigrationTask(MigrationOptions.CanonicalCentralAppOnly)
        {
            @Override
            protected void doMigration()
            {
                populateCorPfmValues();
            }
        };
    }

    private MigrationTask initalizeDatastorage()
    {
        // Applies only when no central APK is installed; see MigrationOptions.isDistributedApp.
        return new MigrationTask(MigrationOptions.DistributedApp)
        {
            @Override
            protected void doMigration()
            {
                mStorage.initialize();
            }
        };
    }

    private MigrationTask disableUnneededManifestComponents()
    {
        return new MigrationTask(MigrationOptions.AllMAPR5Apps)
        {
            @Override
            protected void doMigration()
            {
                // Each pass looks only at its own list. A component is enabled only if it is in
                // the enable list and valid here, and disabled only if it is in the disable list
                // and invalid here. Any other component keeps its manifest state.
                enableNeededComponenetsForThisPlatform();
                disableUnneededComponenetsForThisPlatform();
            }
        };
    }

    /**
     * Inner migration task specification to execute migrations.
     * 
     */
    private enum MigrationOptions
    {
        /**
         * Migrate only for the canonical central app
         */
        CanonicalCentralAppOnly,

        /**
         * Migrate for distributed apps only
         */
        DistributedApp,

        /**
         * Migrate for all MAP R5 apps
         */
        AllMAPR5Apps;

        /**
         * @return True if the migration should be applied under this situation
         */
        public final boolean doMigrate(final Context context)
        {
            // AllMAPR5Apps always applies. CanonicalCentralAppOnly needs a central APK to be
            // present, while DistributedApp needs it to be absent, so no app runs both kinds of
            // task.
            return AllMAPR5Apps.equals(this)
                    || (CanonicalCentralAppOnly.equals(this) && isCanonicalCentralApk(context))
                    || (DistributedApp.equals(this) && isDistributedApp(context));
        }

        /**
         * @return True if this is running as the central app.
         */
        private boolean isCanonicalCentralApk(final Context context)
        {
            return CentralApkUtils.hasCentralAPK(context)
                    && CentralApkUtils.isRunningInCentralAPK(context)
                    && AndroidUsersHelper.isCanonicalUserProcess(context);
        }

        /**
         * @return True if this is running as a distributed app.
         */
        private boolean isDistributedApp(final Context context)
        {
            return !CentralApkUtils.hasCentralAPK(context);
        }
    }

    // Binds to the DCP data migrator service and copies its protection store and anonymous
    // credentials store into this app's shared prefs.
    private void getDcpSSOData()
    {
        MAPLog.i(TAG, "Starting DCP to SSO data migration");
        final Intent intent = new Intent("com.amazon.dcp.action.SSO_DATA_MIGRATION");
        final ComponentName className =
                new ComponentName("com.amazon.dcp",
                        "com.amazon.dcp.framework.SSODataMigratorService");
        intent.setComponent(className);
        new SyncBoundServiceCaller(mContext, intent, 1)
        {

            @Override
            protected void useService(final IBinder service)
            {

                // Clears the incoming caller's identity so the binder calls below carry this
                // process's identity. The finally block restores it on every path.
                final long ident = Binder.clearCallingIdentity();
                try
                {
                    final PlatformSSODataMigrator dataMigrator =
                            PlatformSSODataMigrator.getInstance(service);
                    // Both stores are copied before confirmDataMigrated is sent. A RemoteException
                    // skips the confirmation, but a failed file copy does not, because
                    // migrateFileToSharedPrefs logs I/O errors instead of throwing them.
                    migrateFileToSharedPrefs(dataMigrator.mDataMigrator.getDcpProtectionStore(),
                            "dcp.only.protected.store");

                    migrateFileToSharedPrefs(dataMigrator.mDataMigrator
                            .getAnonymousCredentialsStore(),
                            AnonymousAccountCredentials.ANONYMOUS_CREDENTIALS_NAMESPACE);

                    dataMigrator.mDataMigrator.confirmDataMigrated();
                }
                catch (final RemoteException e)
                {
                    MAPLog.e(TAG, "Data Migration failed because of an remote exception", e);
                }
                finally
                {
                    Binder.restoreCallingIdentity(ident);
                    // Called on success and failure alike, after the calling identity has been
                    // restored.
                    doneUsingService();
                }
            }
        }.run();

        MAPLog.i(TAG, "Finished DCP to SSO data migration");
    }

    private void populateCorPfmValues()
    {
        MAPLog.i(TAG, "Starting to fetch COR/PFM for the current primary account on upgrade");

        try
        {
            final String user = mAmznAcctMan.getDevicePrimaryAmazonAccount();

            // With no primary account nothing is fetched, yet migrate still records this version.
            // This task will therefore not fetch COR/PFM for an account added later.
            if (null == user)
            {
                // only populate cor/pfm for the current primary account
                return;
            }

            final CorPfmLogic lImpl = CorPfmLogic.getInstance(mContext);
            lImpl.fetchCorPfmIfNotSet(user);
        }
        finally
        {
            MAPLog.i(TAG, "Finished fetching COR/PFM for the current primary account on upgrade");
        }
    }

    /**
     * Enables the manifest components that are valid on the current platform.
     * 
     */
    private void enableNeededComponenetsForThisPlatform()
    {
        MAPLog.i(TAG, "Starting to enable unneeded manifest components");
        for (final PlatformToComponentMappings componentToEnable : THIRD_PARTY_ONLY_COMPONENTS_ENABLE)
        {
            if (componentToEnable.isComponentValidOnThisPlatform(mPlatform))
            {
                MAPLog.i(TAG,
                        "Enable Component Class %s since it is needed on this platform",
                        componentToEnable.getComponentClass().getSimpleName());
                commonSettingCompomentInManifest(componentToEnable.getComponentClass(),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            }
        }
        MAPLog.i(TAG, "Finished to enable unneeded manifest components");
    }

    /**
     * Disables the manifest components that are not valid on the current platform.
     * 
     */
    private void disableUnneededComponenetsForThisPlatform()
    {
        MAPLog.i(TAG, "Starting to disable unneeded manifest components");
        for (final PlatformToComponentMappings componentToDisable : THIRD_PARTY_ONLY_COMPONENTS_DISABLE)
        {
            if (!componentToDisable.isComponentValidOnThisPlatform(mPlatform))
            {
                MAPLog.i(TAG,
                        "Disabling Component Class %s since it is not needed on this platform",
                        componentToDisable.getComponentClass().getSimpleName());
                commonSettingCompomentInManifest(componentToDisable.getComponentClass(),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            }
        }
        MAPLog.i(TAG, "Finished to disable unneeded manifest components");
    }

    private void commonSettingCompomentInManifest(final Class<?> componentClass, final int setting)
    {
        // DONT_KILL_APP keeps this process running while its own components change state, so the
        // migration loop can carry on.
        mContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(mContext, componentClass), setting,
                PackageManager.DONT_KILL_APP);
    }

    private void migrateFileToSharedPrefs(final ParcelFileDescriptor fileDescriptor,
            final String name)
    {
        FileInputStream inputStream = null;
        try
        {
            // A null descriptor means there is nothing to copy for this store. The finally block
            // is still reached with the null descriptor.
            if (fileDescriptor == null)
            {
                MAPLog.i(TAG, String.format("No Shared pref fiel %s was migrated from dcp", name));
                return;
            }

            inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            final File srcFile = getSharedPrefsFile(mContext, name);
            // Opened without append, so the copy replaces any existing file of that name in full
            // rather than merging with it.
            final FileOutputStream outputStream = new FileOutputStream(srcFile);
            IOUtils.copy(inputStream, outputStream);
        }
        catch (final FileNotFoundException e)
        {
            MAPLog.e(TAG, String.format("Transfering data failed because file %s was not found",
                    name), e);
        }
        catch (final IOException e)
        {
            MAPLog.e(TAG, String.format(
                    "Transfering data failed because there was an IOException while transfering %s",
                    name), e);
        }
        finally
        {
            StreamUtils.closeStream(inputStream);
            StreamUtils.closeParcelFileDescriptor(fileDescriptor);
        }
    }

    private File getSharedPrefsFile(final Context context, final String name)
    {
        final String appBaseDir = context.getApplicationInfo().dataDir;
        // For name "dcp.only.protected.store" this gives
        // <dataDir>/shared_prefs/dcp.only.protected.store.xml, the file SharedPreferences uses for
        // that name.
        final String filePath = String.format("shared_prefs/%s.xml", name);

        final File srcFile = new File(appBaseDir, filePath);
        // mkdirs also returns false when the directory already exists, so this message alone does
        // not mean the file cannot be written.
        if (!srcFile.getParentFile().mkdirs())
        {
            MAPLog.e(TAG, "Could not construct path for shared prefs file " + name);
        }
        return srcFile;
    }

    /**
     * Maps a manifest component class to whether it is valid on a given platform.
     * 
     */
    private static abstract class PlatformToComponentMappings
    {
        private final Class<?> mComponentClass;

        protected PlatformToComponentMappings(final Class<?> component)
        {
            mComponentClass = component;
        }

        public Class<?> getComponentClass()
        {
            return mComponentClass;
        }

        public abstract boolean isComponentValidOnThisPlatform(final PlatformWrapper platform);
    }

}
