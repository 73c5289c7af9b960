/*
 * Maps a key-value configuration storage interface onto platform settings. Reads build a typed
 * setting object for the key, wait until the shared settings cache has finished its first sync,
 * then return that setting's value. Writes and removals go through the app's ContentResolver
 * against the values URI from the settings contract. Number and boolean writes become strings and
 * go through the same string insert, and every write or removal first splits its key with
 * parseNamespaceAndKey.
 */
package com.amazon.identity.auth.device.framework;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.DraroRa.Identity.Common.DynamicConfigurationStorage;
import com.amazon.identity.platform.setting.PlatformSettingBoolean;
import com.amazon.identity.platform.setting.PlatformSettingInteger;
import com.amazon.identity.platform.setting.PlatformSettingLong;
import com.amazon.identity.platform.setting.PlatformSettingString;
import com.amazon.identity.platform.setting.PlatformSettingsCache;
import com.amazon.identity.platform.setting.PlatformSettingsContract;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicConfigPreferences extends DynamicConfigurationStorage {
    /**
     * Supplies the ContentResolver for writes and deletes, and the package name that serves as the
     * default namespace.
     */
    private final Context mContext;

    /*
    * This regex is suitable for both value components of a PlatformSetting: both the namespace and the
    * key must be one or more non-slash characters, and they are separated by a slash.
    */
    private static final Pattern NAMESPACE_KEY_PATTERN = Pattern.compile("^([^/]+)/([^/]+)$");

    public DynamicConfigPreferences(final Context context) {
        mContext = context;
    }

    @Override
    public String getString(final String key) {
        final PlatformSettingString ps = PlatformSettingString.getInstance(null, key, null);
        // Each read does this after creating the setting object, so a read can block until the
        // cache's first sync completes.
        PlatformSettingsCache.getInstance().waitForInitialSync();

        return ps.getValue();
    }

    @Override
    public int getNum(final String key, final int defaultValue) {
        final PlatformSettingInteger ps = PlatformSettingInteger.getInstance(key, defaultValue);
        PlatformSettingsCache.getInstance().waitForInitialSync();

        return ps.getValue();
    }

    @Override
    public boolean getBool(final String key, final boolean defaultValue) {
        final PlatformSettingBoolean ps = PlatformSettingBoolean.getInstance(key, defaultValue);
        PlatformSettingsCache.getInstance().waitForInitialSync();

        return ps.getValue();
    }

    public long getLong(final String key, final long defaultValue) {
        final PlatformSettingLong ps = PlatformSettingLong.getInstance(key, defaultValue);
        PlatformSettingsCache.getInstance().waitForInitialSync();

        return ps.getValue();
    }

    @Override
    public void setString(final String key, final String value) {
        // A key without a slash gets the package name as namespace, e.g. "timeout" in package
        // "com.example.app" gives namespace "com.example.app" and key "timeout", while
        // "ns/timeout" is used as is.
        final Matcher namespaceKeyMatcher = parseNamespaceAndKey(key);

        final String namespace = namespaceKeyMatcher.group(1);
        final String settingKey = namespaceKeyMatcher.group(2);
        setString(namespace, settingKey, value);
    }

    private void setString(final String nameSpace, final String key, final String value) {
        final ContentResolver contentResolver = mContext.getContentResolver();
        final ContentValues values = createContentValues(nameSpace, key, value);
        // Inserts one row holding the namespace, key and value columns built below.
        contentResolver.insert(PlatformSettingsContract.getInstance().getValuesContentUri(), values);
    }

    private ContentValues createContentValues(final String nameSpace, final String key, final String value) {
        final ContentValues values = new ContentValues();
        values.put(PlatformSettingsContract.getInstance().getColumnNameSpace(), nameSpace);
        values.put(PlatformSettingsContract.getInstance().getColumnKey(), key);
        values.put(PlatformSettingsContract.getInstance().getColumnValue(), value);

        return values;
    }

    @Override
    public void setNum(final String key, final int value) {
        // Stored as decimal text, e.g. -5 is written as "-5", under the same namespace rules as
        // setString.
        setString(key, Integer.toString(value));
    }

    @Override
    public void setBool(final String key, final boolean value) {
        setString(key, Boolean.toString(value));
    }

    public void setLong(final String key, final long value) {
        setString(key, Long.toString(value));
    }

    /**
     * Leaves stored settings untouched; entries are deleted only one key at a time through
     * removeValue.
     */
    @Override
    public void clear() {
        // no-op
    }

    @Override
    public void removeValue(final String key) {
        final Matcher namespaceKeyMatcher = parseNamespaceAndKey(key);

        final String namespace = namespaceKeyMatcher.group(1);
        final String settingKey = namespaceKeyMatcher.group(2);

        // Builds the delete URI by appending the namespace and then the key as path segments, e.g.
        // values URI + "/com.example.app/timeout"; withAppendedPath encodes each segment.
        mContext.getContentResolver().delete(Uri.withAppendedPath(Uri.withAppendedPath(
                PlatformSettingsContract.getInstance().getValuesContentUri(), namespace), settingKey), null, null);
    }

    /**
     * Parse a key into its namespace and value components. If the key does not already contain a
     * namespace, we interpret it using the package name as the namespace.
     */
    private Matcher parseNamespaceAndKey(final String key) {
        final String fullKey;
        // An empty key becomes "package/" and a key like "a/b/c" keeps both slashes; neither
        // matches the pattern below, so both throw IllegalArgumentException. A null key fails here
        // on contains.
        if (!key.contains("/")) {
            fullKey = mContext.getPackageName() + "/" + key;
        } else {
            fullKey = key;
        }

        final Matcher namespaceKeyMatcher = NAMESPACE_KEY_PATTERN.matcher(fullKey);
        // matches() must cover the whole string, so a leading, trailing or repeated slash is
        // rejected.
        if (!namespaceKeyMatcher.matches() || namespaceKeyMatcher.groupCount() != 2) {
            throw new IllegalArgumentException();
        }

        return namespaceKeyMatcher;
    }
}
