/*
 * Reads a boolean setting by key through the DCP settings library when its SettingBoolean class
 * can be loaded at runtime. Otherwise it falls back to an object that only ever returns the
 * caller's default. Callers get an instance from getInstance and then call getValue, and the
 * variant is fixed for the life of that instance.
 */
package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingBoolean {
    public abstract boolean getValue();

    /**
     * The class lookup is remembered by PlatformUtils after its first success, so later calls on a
     * device that has the library skip the reflective check.
     */
    public static PlatformSettingBoolean getInstance(String key, boolean defaultValue) {
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingBoolean")) {
            return new DCPSettingBoolean(key, defaultValue);
        } else {
            return new FakeSettingBoolean(key, defaultValue);
        }
    }

    public final static class FakeSettingBoolean extends PlatformSettingBoolean {
        private final String mKey;
        private final boolean mValue;

        private FakeSettingBoolean(String key, boolean value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public final boolean getValue() {
            return mValue;
        }
    }

    public final static class DCPSettingBoolean extends PlatformSettingBoolean {
        private static final String TAG = DCPSettingBoolean.class.getName();

        private final SettingBoolean mSettingBoolean;
        private final boolean mDefaultValue;

        private DCPSettingBoolean(String key, boolean defaultValue) {
            mSettingBoolean = new SettingBoolean(key, defaultValue);
            mDefaultValue = defaultValue;
        }

        @Override
        public final boolean getValue() {
            boolean value;
            // The default is assigned before the try, so any exception thrown by the library is
            // logged and the default is returned instead of reaching the caller.
            value = mDefaultValue;
            try {
                value = mSettingBoolean.getValue();
            } catch (Exception e) {
                MAPLog.e(TAG, "DCP Settings throws exceptions. Returning default value.", e);
            }
            return value;
        }
    }
}
