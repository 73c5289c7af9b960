/*
 * Reads a long setting by key through DCP's SettingLong when that class is loadable, or else
 * returns the supplied default unchanged. The factory decides the variant when the object is
 * created, and getValue then reads through it.
 */
package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingLong;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingLong {
    public abstract long getValue();

    public static PlatformSettingLong getInstance(String key, long defaultValue) {
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingLong")) {
            return new DCPSettingLong(key, defaultValue);
        } else {
            return new FakeSettingLong(key, defaultValue);
        }
    }

    public final static class FakeSettingLong extends PlatformSettingLong {
        private final String mKey;
        private final long mValue;

        /**
         * The parameter is a boxed Long, so the primitive passed from getInstance is autoboxed
         * here and unboxed again into mValue.
         */
        private FakeSettingLong(String key, Long value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public final long getValue() {
            return mValue;
        }
    }

    public final static class DCPSettingLong extends PlatformSettingLong {
        private static final String TAG = DCPSettingLong.class.getName();

        private final SettingLong mSettingLong;
        private final long mDefaultValue;

        private DCPSettingLong(String key, long defaultValue) {
            mSettingLong = new SettingLong(key, defaultValue);
            mDefaultValue = defaultValue;
        }

        @Override
        public final long getValue() {
            long value;
            // The value starts as the default so that a throwing library call falls through to the
            // return with the default, after logging.
            value = mDefaultValue;
            try {
                value = mSettingLong.getValue();
            } catch (Exception e) {
                MAPLog.e(TAG, "DCP Settings throws exceptions. Returning default value.", e);
            }
            return value;
        }
    }
}
