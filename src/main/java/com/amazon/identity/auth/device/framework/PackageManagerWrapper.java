package com.amazon.identity.auth.device.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Process;

import com.amazon.identity.auth.device.utils.PlatformUtils;
import com.amazon.identity.auth.device.utils.UnitTestUtils;

import java.util.List;

/**
 * This wraps a PackageManager and forwards nearly every call to it unchanged. The only added logic
 * is doSignaturesMatch, which layers unit-test, same-identity and trusted-app rules over
 * checkSignatures.
 */
public class PackageManagerWrapper extends PackageManager {
    private static final String LOG_TAG = PackageManagerWrapper.class.getName();
    private final Context mContext;

    /**
     * The field is protected and not final, so a subclass may assign another manager. Every
     * forwarding method reads it at call time, so a new assignment affects all later calls.
     */
    protected PackageManager mPackageManager;

    /**
     * Both fields are left null. Every forwarding call throws NullPointerException until a
     * subclass assigns mPackageManager. mContext is final and stays null, so the unit-test branch
     * and the package-name fallback of doSignaturesMatch also throw.
     */
    public PackageManagerWrapper() {
        mPackageManager = null;
        mContext = null;
    }

    /**
     * This keeps the given context itself, unlike the two-argument constructor, which keeps only
     * its application context.
     */
    public PackageManagerWrapper(final Context context) {
        mPackageManager = context.getPackageManager();
        mContext = context;
    }

    /**
     * The given manager may differ from context.getPackageManager(). Unit-test signature checks
     * still use the context's own manager. Only the application context is kept, so the context
     * passed in is not held.
     */
    public PackageManagerWrapper(final Context context, final PackageManager packageManager) {
        mPackageManager = packageManager;
        mContext = context.getApplicationContext();
    }

    @Override
    public void addPackageToPreferred(final String packageName) {
        // This forwards with no checks, like every overridden method in this class.
        mPackageManager.addPackageToPreferred(packageName);
    }

    @Override
    public boolean addPermission(final PermissionInfo info) {
        return mPackageManager.addPermission(info);
    }

    @Override
    public boolean addPermissionAsync(final PermissionInfo info) {
        return  mPackageManager.addPermissionAsync(info);
    }

    /**
     * Allows an application to modify the current set of preferred activities.
     * This will generally be called from preferred activity management code such
     * as SettingsActivity.
     *
     * @param      filter   The IntentFilter to match.
     * @param      match    The filter match category.
     * @param      set      The set of activities that the user was picking from.
     * @param      activity The component name of the activity to always prefer.
     */
    @Override
    public void addPreferredActivity(
            final IntentFilter filter, final int match, final ComponentName[] set, final ComponentName activity) {
        mPackageManager.addPreferredActivity(filter, match, set, activity);
    }

    /** {@inheritDoc} */
    @Override
    public String[] canonicalToCurrentPackageNames(final String[] names) {
        return mPackageManager.canonicalToCurrentPackageNames(names);
    }

    /**
     * Check whether a particular package has been granted a particular permission.
     *
     * @param permName The name of the permission you are checking for,
     * @param pkgName The name of the package you are checking against.
     *
     * @return If the package has the permission, PERMISSION_GRANTED is
     * returned.  If it does not have the permission, PERMISSION_DENIED
     * is returned.
     *
     * @see #PERMISSION_GRANTED
     * @see #PERMISSION_DENIED
     */
    @Override
    public int checkPermission(final String permName, final String pkgName) {
        return mPackageManager.checkPermission(permName, pkgName);
    }

    /**
     * Check whether two packages have a common signature.
     *
     * @param pkg1 First package name whose signature will be compared.
     * @param pkg2 Second package name whose signature will be compared.
     *
     * @return Returns SIGNATURE_MATCH if the signatures for both packages match in their binary format.
     *
     *         Returns SIGNATURE_NEITHER_SIGNED if neither of the packages are signed.
     *
     *         Returns SIGNATURE_FIRST_NOT_SIGNED if the first package is not signed but the second is.
     *
     *         Returns SIGNATURE_SECOND_NOT_SIGNED if the second package is not signed but the first is.
     *
     *         Returns SIGNATURE_NO_MATCH if both packages are signed but their signature binary formats do not match.
     *
     *         Returns SIGNATURE_UNKNOWN_PACKAGE if either of the package names can not be found.
     */
    @Override
    public int checkSignatures(final String pkg1, final String pkg2) {
        return mPackageManager.checkSignatures(pkg1, pkg2);
    }

    /**
     * Like {@link #checkSignatures(String, String)}, but takes UIDs of
     * the two packages to be checked.  This can be useful, for example,
     * when doing the check in an IPC, where the UID is the only identity
     * available.  It is functionally identical to determining the package
     * associated with the UIDs and checking their signatures.
     */
    @Override
    public int checkSignatures(final int uid1, final int uid2) {
        return mPackageManager.checkSignatures(uid1, uid2);
    }

    /**
     * <p>
     * Does a signature check like {@link #checkSignatures(String, String)}, with special handling:
     * <li>In unit tests, the check is done with the package manager of the context.</li>
     * <li>Identical package names always match.</li>
     * <li>On Amazon devices, a mismatch is accepted if one package is the current package and the other is a trusted app.</li>
     *
     * @param packageName1
     * @param packageName2
     * @return true, if the packages signature matches
     */
    public boolean doSignaturesMatch(final String packageName1, final String packageName2) {
        // The unit-test branch runs first, so under tests even identical names go through
        // checkSignatures on the context's manager and do not return true early.
        if (UnitTestUtils.isRunningInUnitTest()) {
            // During unit tests, check the signatures with the context's own package manager.
            return doSignaturesMatchUnderTest(packageName1, packageName2);
        }

        // The same package always matches itself.
        if (packageName1.equals(packageName2)) {
            return true;
        }

        // This is reached only for two different names. packageName1 must be non-null, because equals
        // was already called on it.
        final int sig_check = mPackageManager.checkSignatures(packageName1, packageName2);

        final boolean result;
        // Only SIGNATURE_MATCH counts as a match. Every other code, including
        // SIGNATURE_UNKNOWN_PACKAGE, goes to the fallback below or yields false.
        if (sig_check == PackageManager.SIGNATURE_MATCH) {
            result = true;
        } else if (!PlatformUtils.isDraroRa()) {
            result = false;
        } else {
            // On Amazon devices, trusted apps are accepted when the other side is the current package.
            final String targetPackageName = mContext.getPackageName();
            if (targetPackageName.equals(packageName1)) {
                // Only the other package is passed to isTrustedApp, never the current one.
                result = TrustedAppUtils.isTrustedApp(packageName2, mPackageManager);
            } else if (targetPackageName.equals(packageName2)) {
                result = TrustedAppUtils.isTrustedApp(packageName1, mPackageManager);
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * <p>
     * Does a signature check like {@link #checkSignatures(int, int)}, with special handling:
     * <li>In unit tests, the check is done with the package manager of the context.</li>
     * <li>Identical UIDs always match.</li>
     * <li>On Amazon devices, a mismatch is accepted if one UID is the current process UID and the other is a trusted app.</li>
     *
     * @param uid1
     * @param uid2
     * @return true, if the packages signature matches
     */
    public boolean doSignaturesMatch(final int uid1, final int uid2) {
        if (UnitTestUtils.isRunningInUnitTest()) {
            // During unit tests, check the signatures with the context's own package manager.
            return doSignaturesMatchUnderTest(uid1, uid2);
        }

        // The same UID always matches itself.
        if (uid1 == uid2) {
            return true;
        }

        // This is reached only for two different UIDs.
        final int sig_check = mPackageManager.checkSignatures(uid1, uid2);

        final boolean result;
        // As in the name overload, only SIGNATURE_MATCH passes, and every other code goes to the
        // fallback or yields false.
        if (sig_check == PackageManager.SIGNATURE_MATCH) {
            result = true;
        } else if (!PlatformUtils.isDraroRa()) {
            result = false;
        } else {
            // On Amazon devices, trusted apps are accepted when the other side is the current process.
            final int currentUid = Process.myUid();
            if (currentUid == uid1) {
                result = TrustedAppUtils.isTrustedApp(uid2, mPackageManager);
            } else if (currentUid == uid2) {
                result = TrustedAppUtils.isTrustedApp(uid1, mPackageManager);
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Helper method to check if the signature check match under a test mode
     *
     * @param packageName1
     * @param packageName2
     * @return true, if checkSignatures() returns SIGNATURE_MATCH
     */
    private boolean doSignaturesMatchUnderTest(final String packageName1, final String packageName2) {
        final Context context = mContext;
        // This bypasses mPackageManager, so the result depends on the context's manager even when
        // a different manager was passed to the constructor.
        final PackageManager packageManager = context.getPackageManager();
        // There is no same-name shortcut or trusted-app fallback here, so any code other than
        // SIGNATURE_MATCH yields false.
        final int sig_check = packageManager.checkSignatures(packageName1, packageName2);
        return sig_check == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Helper method to check if the signature check match under a test mode
     *
     * @param uid1
     * @param uid2
     * @return true, if checkSignatures() returns SIGNATURE_MATCH
     */
    private boolean doSignaturesMatchUnderTest(final int uid1, final int uid2) {
        final Context context = mContext;
        final PackageManager packageManager = context.getPackageManager();
        // This uses the context's manager as the name helper does, and only SIGNATURE_MATCH yields
        // true.
        return packageManager.checkSignatures(uid1, uid2) == PackageManager.SIGNATURE_MATCH;
    }

    // ====================================
    // All of below delegate to the wrapped PackageManager.
    // ====================================

    /** {@inheritDoc} */
    @Override
    public void clearPackagePreferredActivities(final String packageName) {
        mPackageManager.clearPackagePreferredActivities(packageName);
    }

    /** {@inheritDoc} */
    @Override
    public String[] currentToCanonicalPackageNames(final String[] names) {
        return mPackageManager.currentToCanonicalPackageNames(names);
    }

    /** {@inheritDoc} */
    @Override
    public Drawable getActivityIcon(final ComponentName activityName) throws NameNotFoundException {
        // NameNotFoundException and any runtime exception from the wrapped manager pass straight
        // through, since no method here catches or translates them.
        return mPackageManager.getActivityIcon(activityName);
    }

    /** {@inheritDoc} */
    @Override
    public Drawable getActivityIcon(final Intent intent) throws NameNotFoundException {
        return mPackageManager.getActivityIcon(intent);
    }

    /** {@inheritDoc} */
    @Override
    public ActivityInfo getActivityInfo(final ComponentName className, final int flags) throws NameNotFoundException {
        return mPackageManager.getActivityInfo(className, flags);
    }

    /**
     * Return a List of all permission groups that are known to the system.
     *
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return the PermissionGroupInfo's meta-data.
     */
    @Override
    public List<PermissionGroupInfo> getAllPermissionGroups(final int flags) {
        return mPackageManager.getAllPermissionGroups(flags);
    }

    /**
     * Return the enabled setting for an application. This returns
     * the last value set by setApplicationEnabledSetting(String, int, int); in most
     * cases this value will be DEFAULT. See the COMPONENT_ENABLED_STATE_* constants for the possible returns.
     *
     * @param packageName The package name of the application to retrieve.
     *
     * @return Returns the current enabled state for the application.
     */
    @Override
    public int getApplicationEnabledSetting(final String packageName) {
        return mPackageManager.getApplicationEnabledSetting(packageName);
    }

    /**
     * Return the icon of an application.
     *
     * @param info Information about the package.
     *
     * @return Returns a Drawable containing the application icon.
     *
     */
    @Override
    public Drawable getApplicationIcon(final ApplicationInfo info) {
        return mPackageManager.getApplicationIcon(info);
    }

    /**
     * Retrieve the icon associated with an application. If it has not defined an icon,
     * the default app icon is returned.
     *
     * @param packageName Application to get the icon.
     *
     * @return Returns a Drawable containing the application's icon.
     *
     * @throws NameNotFoundException
     *
     */
    @Override
    public Drawable getApplicationIcon(final String packageName) throws NameNotFoundException {
        return mPackageManager.getApplicationIcon(packageName);
    }

    /**
     * Return all of the information we know about a particular package/application.
     *
     * @param packageName The full name (i.e. com.google.apps.contacts) of an application.
     * @param flags Additional option flags.
     * @return Returns an ApplicationInfo object containing information about the package.
     *
     * @throws NameNotFoundException if a package with the given name can not be found on the system.
     */
    @Override
    public ApplicationInfo getApplicationInfo(final String packageName, final int flags) throws NameNotFoundException {
        return mPackageManager.getApplicationInfo(packageName, flags);
    }

    /**
     * Retrieve the human-readable label associated with an application.
     *
     * @param info Information about the package.
     *
     * @return Returns a CharSequence containing the application's label.
     *
     */
    @Override
    public CharSequence getApplicationLabel(final ApplicationInfo info) {
        return mPackageManager.getApplicationLabel(info);
    }

    /**
     * Return the enabled setting for a package component (activity, receiver, service, provider). This returns
     * the last value set by setComponentEnabledSetting(ComponentName, int, int); in most cases this
     * value will be DEFAULT. See the COMPONENT_ENABLED_STATE_* constants for the possible returns.
     *
     * @param component The component to retrieve.
     *
     * @return Returns the current enabled state for the component.
     */
    @Override
    public int getComponentEnabledSetting(final ComponentName component) {
        return mPackageManager.getComponentEnabledSetting(component);
    }

    /**
     * Return the generic icon for an activity that is used when no specific icon is defined.
     *
     * @return Returns a Drawable containing the default activity icon.
     */
    @Override
    public Drawable getDefaultActivityIcon() {
        return mPackageManager.getDefaultActivityIcon();
    }

    /**
     * Retrieve an image from a package.
     *
     * @param packageName The name of the package from which to load the Drawable
     *
     * @param resid The resource identifier of the desired Drawable.
     *
     * @param appInfo Used to specify the ApplicationInfo containing the resid. This can be null, in which case the resources for the application
     *               making the call will be used.
     *
     * @return Drawable An Drawable for the requested resource.
     *
     */
    @Override
    public Drawable getDrawable(final String packageName, final int resid, final ApplicationInfo appInfo) {
        return mPackageManager.getDrawable(packageName, resid, appInfo);
    }

    /**
     * Retrieve a list of ApplicationInfo records that are installed on the device.
     *
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ApplicationInfo.metaData fields.
     * @return Returns a List of ApplicationInfo records, or an empty list if none.
     *
     * @see #GET_META_DATA
     *
     */
    @Override
    public List<ApplicationInfo> getInstalledApplications(final int flags) {
        return mPackageManager.getInstalledApplications(flags);
    }

    /**
     * Return a List of all packages that are installed on the device.
     *
     * @param flags Additional option flags. Use any combination of GET_ACTIVITIES, GET_GIDS, GET_CONFIGURATIONS, GET_INSTRUMENTATION,
     *            GET_PERMISSIONS, GET_PROVIDERS, GET_RECEIVERS, GET_SERVICES, GET_SIGNATURES, GET_UNINSTALLED_PACKAGES to modify
     *            the data returned.
     *
     * @return Returns a List of PackageInfo objects, one for each package containing the requested descriptive information about the package.
     *
     * @see {@link #GET_ACTIVITIES},{@link #GET_GIDS},{@link #GET_CONFIGURATIONS},{@link #GET_INSTRUMENTATION},{@link #GET_PERMISSIONS},
     *      {@link #GET_PROVIDERS},{@link #GET_RECEIVERS},{@link #GET_SERVICES},{@link #GET_SIGNATURES},{@link #GET_UNINSTALLED_PACKAGES}
     *
     */
    @Override
    public List<PackageInfo> getInstalledPackages(final int flags) {
        return mPackageManager.getInstalledPackages(flags);
    }

    /**
     * Retrieve the package name of the application that installed a package.
     *
     * @param packageName The package whose installer name is to be retrieved.
     *
     * @return The installer package name, if any.
     *
     */
    @Override
    public String getInstallerPackageName(final String packageName) {
        return mPackageManager.getInstallerPackageName(packageName);
    }

    /**
     * Retrieve all of the information we know about a particular instrumentation class.
     *
     * @param className The full name (i.e. com.google.apps.contacts.InstrumentList) of an Instrumentation class.
     *
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return InstrumentationInfo.metaData fields.
     *
     * @return Returns an InstrumentationInfo object containing information about the instrumentation.
     *
     * @throws NameNotFoundException if a package with the given name can not be found on the system.
     *
     */
    @Override
    public InstrumentationInfo getInstrumentationInfo(final ComponentName className, final int flags) throws NameNotFoundException {
        return mPackageManager.getInstrumentationInfo(className, flags);
    }

    /**
     * Return a "good" intent to launch a front-door Activity in a package, for use for example to implement an "open" button
     * when browsing through packages. The current implementation will look first for a main activity in the category CATEGORY_INFO,
     * and next for a main activity in the category CATEGORY_LAUNCHER. Returns null if neither are found.
     *
     * @param packageName The name of the package to inspect.
     *
     * @return Returns either a fully-qualified Intent that can be used to launch the main activity in the package, or null if the package
     *         does not contain such an activity.
     */
    @Override
    public Intent getLaunchIntentForPackage(final String packageName) {
        return mPackageManager.getLaunchIntentForPackage(packageName);
    }

    /**
     * Retrieve the official name associated with a uid. This name is guaranteed to never change,
     * though it is possible for the underlying uid to be changed.
     * That is, if you are storing information about uids in persistent storage, you should use the string
     * returned by this function instead of the raw uid.
     *
     * @param uid The uid for which you would like to retrieve a name.
     *
     * @return Returns a unique name for the given uid, or null if the uid is not currently assigned.
     *
     */
    @Override
    public String getNameForUid(final int uid) {
        return mPackageManager.getNameForUid(uid);
    }

    /**
     * Retrieve overall information about an application package defined
     * in a package archive file
     *
     * @param archiveFilePath The path to the archive file
     * @param flags Additional option flags. Use any combination of GET_ACTIVITIES, GET_GIDS, GET_CONFIGURATIONS, GET_INSTRUMENTATION,
     *            GET_PERMISSIONS, GET_PROVIDERS, GET_RECEIVERS, GET_SERVICES, GET_SIGNATURES, GET_UNINSTALLED_PACKAGES to modify
     *            the data returned.
     *
     * @return A PackageInfo object containing information about the package archive. null if the package cannot be parsed.
     *
     * @see {@link #GET_ACTIVITIES},{@link #GET_GIDS},{@link #GET_CONFIGURATIONS},{@link #GET_INSTRUMENTATION},{@link #GET_PERMISSIONS},
     *      {@link #GET_PROVIDERS},{@link #GET_RECEIVERS},{@link #GET_SERVICES},{@link #GET_SIGNATURES},{@link #GET_UNINSTALLED_PACKAGES}
     *
     */
    @Override
    public PackageInfo getPackageArchiveInfo(final String archiveFilePath, final int flags) {
        return mPackageManager.getPackageArchiveInfo(archiveFilePath, flags);
    }

    /**
     * Return the group ids that have been assigned to a package.
     *
     * @param packageName The full name (i.e. com.google.apps.contacts) of the currently existing package to check.
     * @return Returns the gids associated with the package.
     *
     * @throws NameNotFoundException
     */
    @Override
    public int[] getPackageGids(final String packageName) throws NameNotFoundException {
        return mPackageManager.getPackageGids(packageName);
    }

    /**
     * Retrieve overall information about an application package that is installed on the system.
     *
     * @param packageName The full name (i.e. com.google.apps.contacts) of the desired package.
     * @param flags Additional option flags. Use any combination of GET_ACTIVITIES, GET_GIDS, GET_CONFIGURATIONS, GET_INSTRUMENTATION,
     *            GET_PERMISSIONS, GET_PROVIDERS, GET_RECEIVERS, GET_SERVICES, GET_SIGNATURES, GET_UNINSTALLED_PACKAGES to modify
     *            the data returned.
     *
     * @return Returns a PackageInfo object containing information about the package. If the package could not be found, throws NameNotFoundException.
     *
     * @throws NameNotFoundException if no such package is available to the caller.
     *
     * @see {@link #GET_ACTIVITIES},{@link #GET_GIDS},{@link #GET_CONFIGURATIONS},{@link #GET_INSTRUMENTATION},{@link #GET_PERMISSIONS},
     *      {@link #GET_PROVIDERS},{@link #GET_RECEIVERS},{@link #GET_SERVICES},{@link #GET_SIGNATURES},{@link #GET_UNINSTALLED_PACKAGES}
     *
     */
    @Override
    public PackageInfo getPackageInfo(final String packageName, final int flags) throws NameNotFoundException {
        return mPackageManager.getPackageInfo(packageName, flags);
    }

    /**
     * Retrieve the names of all packages that are associated with a particular user id.
     *
     * @param uid The uid for which you would like to retrieve package names.
     *
     * @return Returns an array of one or more packages assigned to the user id, or null if there are no known packages with the given id.
     *
     */
    @Override
    public String[] getPackagesForUid(final int uid) {
        return mPackageManager.getPackagesForUid(uid);
    }

    /**
     * Retrieve all of the information we know about a particular group in which permissions are organized.
     *
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return the PermissionGroupInfo's meta-data.
     * @return Returns a PermissionGroupInfo object containing information about the group.
     *
     * @throws NameNotFoundException
     */
    @Override
    public PermissionGroupInfo getPermissionGroupInfo(final String name, final int flags) throws NameNotFoundException {
        return mPackageManager.getPermissionGroupInfo(name, flags);
    }

    /**
     * Retrieve all of the information we know about a particular permission.
     *
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return PermissionInfo.metaData fields.
     * @return Returns a PermissionInfo object containing information about the permission.
     *
     * @throws NameNotFoundException
     */
    @Override
    public PermissionInfo getPermissionInfo(final String name, final int flags) throws NameNotFoundException {
        return mPackageManager.getPermissionInfo(name, flags);
    }

    /**
     * Retrieve all preferred activities, previously added with addPreferredActivity().
     *
     * @param outFilters Optional list to receive the filters of the preferred activities.
     * @param outActivities Optional list to receive the activities that the filters have specified.
     * @param packageName Optional filter, used to select only preferred activities for a particular package
     */
    @Override
    public int getPreferredActivities(final List<IntentFilter> outFilters, final List<ComponentName> outActivities, final String packageName) {
        return mPackageManager.getPreferredActivities(outFilters, outActivities, packageName);
    }

    /**
     * @return a list of PackageInfo objects that have configured themselves to be preferred over other packages.
     */
    @Override
    public List<PackageInfo> getPreferredPackages(final int flags) {
        return mPackageManager.getPreferredPackages(flags);
    }

    /**
     * Retrieve all of the information we know about a particular receiver.
     *
     * @param className The full name (i.e. com.google.apps.contacts.CallReceiver) of a Receiver
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ActivityInfo.metaData fields.
     *
     * @return Returns an ActivityInfo object containing information about the receiver.
     *
     * @throws NameNotFoundException
     */
    @Override
    public ActivityInfo getReceiverInfo(final ComponentName className, final int flags) throws NameNotFoundException {
        return mPackageManager.getReceiverInfo(className, flags);
    }

    /**
     * Return the Resources from a package.
     *
     * @param component The Component for which you would like to retrieve resources.
     */
    @Override
    public Resources getResourcesForActivity(final ComponentName component) throws NameNotFoundException {
        return mPackageManager.getResourcesForActivity(component);
    }

    /**
     * Return the Resources from an ApplicationInfo.
     *
     * @param appInfo The ApplicationInfo of the application whose resources are to be retrieved.
     */
    @Override
    public Resources getResourcesForApplication(final ApplicationInfo appInfo) throws NameNotFoundException {
        return mPackageManager.getResourcesForApplication(appInfo);
    }

    /**
     * Return the Resources from a package.
     *
     * @param appname Package for which you would like to retrieve resources.
     */
    @Override
    public Resources getResourcesForApplication(final String appname) throws NameNotFoundException {
        return mPackageManager.getResourcesForApplication(appname);
    }

    /**
     * Retrieve all of the information we know about a particular service class.
     *
     * @param className The full name (i.e. com.google.apps.contacts.LogRecorder) of a Service class.
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ServiceInfo.metaData fields.
     * @return Returns a ServiceInfo object containing information about the service.
     *
     * @throws NameNotFoundException
     */
    @Override
    public ServiceInfo getServiceInfo(final ComponentName className, final int flags) throws NameNotFoundException {
        return mPackageManager.getServiceInfo(className, flags);
    }

    /**
     * Get a list of features that are available on the system.
     */
    @Override
    public FeatureInfo[] getSystemAvailableFeatures() {
        return mPackageManager.getSystemAvailableFeatures();
    }

    /**
     * Get a list of shared libraries that are available on the system.
     */
    @Override
    public String[] getSystemSharedLibraryNames() {
        return mPackageManager.getSystemSharedLibraryNames();
    }

    /**
     * Retrieve text from a package.
     *
     * @param packageName The name of the package that the text is coming from.
     *
     * @param resid Text resource id.
     *
     * @param appInfo Used to specify the ApplicationInfo containing the resid. This can be null, in which case the resources for the application
     *               making the call will be used.
     *
     * @return Returns a CharSequence holding the requested text.
     *
     */
    @Override
    public CharSequence getText(final String packageName, final int resid, final ApplicationInfo appInfo) {
        return mPackageManager.getText(packageName, resid, appInfo);
    }

    /**
     * Retrieve an XML file from a package.
     *
     * @param packageName The name of the package that the file is a part of
     *
     * @param resid The associated resource identifier.
     *
     * @param appInfo Used to specify the ApplicationInfo containing the resid. This can be null, in which case the resources for
     *               the application making the call will be used.
     *
     * @return Returns an XmlPullParser allowing you to parse out the XML data.
     */
    @Override
    public XmlResourceParser getXml(final String packageName, final int resid, final ApplicationInfo appInfo) {
        return mPackageManager.getXml(packageName, resid, appInfo);
    }

    /**
     * Determine if a feature is supported on the device.
     *
     * @param name The name of the feature to check
     *
     * @return Returns true if the devices supports the feature, else false.
     */
    @Override
    public boolean hasSystemFeature(final String name) {
        return mPackageManager.hasSystemFeature(name);
    }

    /**
     * Determine if the system is running in 'safe mode'.
     *
     * @return Returns true if the system is running in safe mode.
     */
    @Override
    public boolean isSafeMode() {
        return mPackageManager.isSafeMode();
    }

    /**
     * Retrieve information for various broadcast receivers that match a specific Intent.
     *
     * @param intent The desired intent as per resolveActivity().
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ResolveInfo.filter fields.
     * @return Returns a List of ResolveInfo objects containing one entry for each matching receiver, ordered from best to worst.
     *         If there are no matching receivers, an empty list is returned.
     *
     * @see #GET_META_DATA
     */
    @Override
    public List<ResolveInfo> queryBroadcastReceivers(final Intent intent, final int flags) {
        return mPackageManager.queryBroadcastReceivers(intent, flags);
    }

    /**
     * Retrieve content provider information. Note: unlike most other methods, an empty result set is indicated by a null return
     * instead of an empty list.
     *
     *
     * @param processName Name of the process.
     *
     * @param uid Uid of the calling process.
     *
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return PackageItemInfo.metaData fields.
     *
     * @return Returns a List of ContentProviders that immediately match the given parameters, or null if there are none.
     *
     */
    @Override
    public List<ProviderInfo> queryContentProviders(final String processName, final int uid, final int flags) {
        return mPackageManager.queryContentProviders(processName, uid, flags);
    }

    /**
     * Retrieve information about available instrumentation code.
     *
     * @param targetPackage The name of the target application under instrument.
     * @param flags Additional option flags.
     * @return Returns a List of Instrumentation objects, or empty if none are found.
     */
    @Override
    public List<InstrumentationInfo> queryInstrumentation(final String targetPackage, final int flags) {
        return mPackageManager.queryInstrumentation(targetPackage, flags);
    }

    /**
     * Retrieve all activities that can be performed for the given intent.
     *
     * @param intent The desired intent as per resolveActivity().
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ResolveInfo.filter fields.
     * @return Returns a List of ResolveInfo objects containing one entry for each matching activity, ordered from best to worst.
     *         If there are no matching activities, an empty list is returned.
     *
     * @see #GET_META_DATA
     */
    @Override
    public List<ResolveInfo> queryIntentActivities(final Intent intent, final int flags) {
        return mPackageManager.queryIntentActivities(intent, flags);
    }

    /**
     * Retrieve a set of activities that should be presented to the user as similar options.
     *
     * @param caller The class name of the activity that is making the request.
     * @param specifics An array of Intents that should be used to construct the result list.
     * @param intent The desired intent as per resolveActivity().
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ResolveInfo.filter fields.
     * @return Returns a List of ResolveInfo objects containing one entry for each matching activity, ordered from best to worst.
     *         If there are no matching activities, an empty list is returned.
     *
     * @see #GET_META_DATA
     */
    @Override
    public List<ResolveInfo> queryIntentActivityOptions(final ComponentName caller, final Intent[] specifics, final Intent intent, final int flags) {
        return mPackageManager.queryIntentActivityOptions(caller, specifics, intent, flags);
    }

    /**
     * Retrieve all services that can match the given intent.
     *
     * @param intent The desired intent as per resolveService().
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ResolveInfo.filter fields.
     * @return Returns a List of ResolveInfo objects containing one entry for each matching service. If there are no matching services,
     *         an empty list is returned.
     * @see #GET_META_DATA
     */
    @Override
    public List<ResolveInfo> queryIntentServices(final Intent intent, final int flags) {
        return mPackageManager.queryIntentServices(intent, flags);
    }

    /**
     * Query for all of the permissions associated with a particular group.
     *
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return PermissionInfo.metaData fields.
     * @return Returns a List of PermissionInfo containing information about all of the permissions in the given group.
     *
     * @throws NameNotFoundException
     */
    @Override
    public List<PermissionInfo> queryPermissionsByGroup(final String group, final int flags) throws NameNotFoundException {
        return mPackageManager.queryPermissionsByGroup(group, flags);
    }

    /**
     * Remove a package from the list of preferred packages, previously added with
     * addPackageToPreferred(String).
     *
     * @param packageName The package you would like to remove from the list of preferred packages.
     */
    @Override
    public void removePackageFromPreferred(final String packageName) {
        mPackageManager.removePackageFromPreferred(packageName);
    }

    /**
     * Removes a permission that was previously added with
     * addPermission(PermissionInfo).
     *
     * @param name The name of the permission to remove.
     */
    @Override
    public void removePermission(final String name) {
        mPackageManager.removePermission(name);
    }

    /**
     * Determine the best action to perform for a given Intent.
     *
     * @param intent An intent containing all of the desired specification (action, data, type, category, and/or component).
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ActivityInfo.metaData fields.
     * @return Returns a ResolveInfo containing the final activity intent that was determined to be the best action.
     *         Returns null if no matching activity was found.
     *
     * @see {@link #GET_RESOLVED_FILTER}
     */
    @Override
    public ResolveInfo resolveActivity(final Intent intent, final int flags) {
        return mPackageManager.resolveActivity(intent, flags);
    }

    /**
     * Find a single content provider by its base authority name.
     *
     * @param name The name of the authority to retrieve
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ProviderInfo.metaData fields.
     *
     * @return Returns a ProviderInfo object containing information about the provider.
     *
     */
    @Override
    public ProviderInfo resolveContentProvider(final String name, final int flags) {
        return mPackageManager.resolveContentProvider(name, flags);
    }

    /**
     * Determine the best service to handle for a given Intent.
     *
     * @param intent An intent containing all of the desired specification (action, data, type, category, and/or component).
     *
     * @param flags Additional option flags. Use any combination of GET_META_DATA to return ServiceInfo.metaData fields.
     *
     * @return Returns a ResolveInfo containing the final service intent that was determined to be the best action.
     *         Returns null if no matching service was found.
     *
     * @see {@link #GET_RESOLVED_FILTER}
     *
     */
    @Override
    public ResolveInfo resolveService(final Intent intent, final int flags) {
        return mPackageManager.resolveService(intent, flags);
    }

    /**
     * Change the enabled setting for an application. Note that setting this to a state which is not consistent with the
     * application manifest may have undesired effects on the application.
     *
     * @param packageName The package name of the application to change.
     *
     * @param newState The new enabled state for the application.
     *
     * @param flags Additional option flags.
     */
    @Override
    public void setApplicationEnabledSetting(final String packageName, final int newState, final int flags) {
        mPackageManager.setApplicationEnabledSetting(packageName, newState, flags);
    }

    /**
     * Change the enabled setting for a package component (activity, receiver, service, provider). This setting
     * will override any enabled state which may have been set by the component in its manifest.
     *
     * @param componentName The component to change.
     *
     * @param newState The new enabled state for the component.
     *
     * @param flags Additional option flags.
     */
    @Override
    public void setComponentEnabledSetting(final ComponentName componentName, final int newState, final int flags) {
        mPackageManager.setComponentEnabledSetting(componentName, newState, flags);
    }
}
