/*
 * Reads an integer setting by key, backed by DCP's SettingInteger when that class exists at
 * runtime and by a fixed default otherwise. getInstance picks the variant once per object, and
 * getValue reads through it.
 */
package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingInteger;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingInteger {
    public abstract int getValue();

    /**
     * Each call builds a new object, and the key and default are passed unchanged to whichever
     * variant is chosen.
     */
    public static PlatformSettingInteger getInstance(String key, int defaultValue) {
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingInteger")) {
            return new DCPSettingInteger(key, defaultValue);
        } else {
            return new FakeSettingInteger(key, defaultValue);
        }
    }

    public final static class FakeSettingInteger extends PlatformSettingInteger {
        private final String mKey;
        private final int mValue;

        private FakeSettingInteger(String key, int value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public final int getValue() {
            return mValue;
        }
    }

    public final static class DCPSettingInteger extends PlatformSettingInteger {
        private static final String TAG = DCPSettingInteger.class.getName();

        private final SettingInteger mSettingInteger;
        private final int mDefaultValue;

        private DCPSettingInteger(String key, int defaultValue) {
            mSettingInteger = new SettingInteger(key, defaultValue);
            mDefaultValue = defaultValue;
        }

        @Override
        public final int getValue() {
            int value;
            // Starting from the default means an exception from the library (for example, default
            // 5 and a failing read) still returns 5, with the error logged.
            value = mDefaultValue;
            try {
                value = mSettingInteger.getValue();
            } catch (Exception e) {
                MAPLog.e(TAG, "DCP Settings throws exceptions. Returning default value.", e);
            }
            return value;
        }
    }
}
