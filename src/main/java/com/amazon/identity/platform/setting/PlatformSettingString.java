/*
 * Reads a string setting by key, optionally within a namespace, through DCP's SettingString when
 * that class is loadable, and otherwise returns the given default. The factory maps this package's
 * namespace enum to the library's own, and getValue reads through the chosen variant.
 */
package com.amazon.identity.platform.setting;

import android.text.TextUtils;

import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingString {
    public abstract String getValue();

    /**
     * A null namespace uses the two-argument library constructor, leaving the namespace to the
     * library's own default. The fallback variant ignores the namespace entirely.
     */
    public static PlatformSettingString getInstance(PlatformSettingsNamespace namespace, String key, String defaultValue) {
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingString")) {
            final PlatformSettingString setting;
            if (namespace == null) {
                setting = new DCPSettingString(key, defaultValue);
            } else {
                setting = new DCPSettingString(namespace, key, defaultValue);
            }
            return setting;
        } else {
            return new FakeSettingString(key, defaultValue);
        }
    }

    /**
     * Mirrors the library's namespaces so callers need not import DCP types. The constructor below
     * maps DeviceGlobal and AppLocal by name, and sends anything else to the library's Default.
     */
    public enum PlatformSettingsNamespace {
        DeviceGlobal,
        AppLocal,
        Default
    }

    public final static class FakeSettingString extends PlatformSettingString {
        private final String mKey;
        private final String mValue;

        private FakeSettingString(String key, String value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public final String getValue() {
            return mValue;
        }
    }

    public final static class DCPSettingString extends PlatformSettingString {
        private static final String TAG = DCPSettingString.class.getName();

        private final SettingString mSettingString;
        private final String mDefaultValue;
        private final String mKey;

        private DCPSettingString(PlatformSettingsNamespace namespace, String key, String defaultValue) {
            // Starting at Default means PlatformSettingsNamespace.Default, which no branch below
            // tests, still maps to the library's Default.
            SettingsNamespace dcpNamespace = SettingsNamespace.Default;
            if (namespace == PlatformSettingsNamespace.DeviceGlobal) {
                dcpNamespace = SettingsNamespace.DeviceGlobal;
            } else if (namespace == PlatformSettingsNamespace.AppLocal) {
                dcpNamespace = SettingsNamespace.AppLocal;
            }
            mSettingString = new SettingString(dcpNamespace, key, defaultValue);
            mDefaultValue = defaultValue;
            mKey = key;
        }

        private DCPSettingString(String key, String defaultValue) {
            mSettingString = new SettingString(key, defaultValue);
            mDefaultValue = defaultValue;
            mKey = key;
        }

        @Override
        public final String getValue() {
            String value;
            // The default is used only when the library throws. A null or empty result is logged
            // with the key but returned as is, not replaced by the default.
            value = mDefaultValue;
            try {
                value = mSettingString.getValue();
                if (TextUtils.isEmpty(value)) {
                    MAPLog.e(TAG, "DCP returned null or empty string for key: " + mKey);
                }
            } catch (Exception e) {
                MAPLog.e(TAG, "DCP Settings throws exceptions. Returning default value.", e);
            }
            return value;
        }
    }
}
