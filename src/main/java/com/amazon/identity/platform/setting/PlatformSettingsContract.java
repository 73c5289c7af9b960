/*
 * Supplies the content URI and column names used to query DCP setting values. A fixed set of names
 * is used when the library's SettingsContract class is loadable, and null for everything
 * otherwise.
 */
package com.amazon.identity.platform.setting;

import android.net.Uri;

import com.amazon.dcp.settings.SettingsContract;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingsContract {
    public abstract Uri getValuesContentUri();

    public abstract String getColumnNameSpace();

    public abstract String getColumnKey();

    public abstract String getColumnValue();

    /**
     * Creates a new object on every call, and the decision rests on the cached class lookup in
     * PlatformUtils.
     */
    public static PlatformSettingsContract getInstance() {
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingsContract")) {
            return new DCPPlatformSettingsContract();
        } else {
            return new MAPPlatformSettingsContract();
        }
    }

    public final static class MAPPlatformSettingsContract extends PlatformSettingsContract {
        @Override
        public final Uri getValuesContentUri() {
            // Every method of this variant returns null, so callers must check for null before
            // building a query.
            return null;
        }

        @Override
        public final String getColumnNameSpace() {
            return null;
        }

        @Override
        public final String getColumnKey() {
            return null;
        }

        @Override
        public final String getColumnValue() {
            return null;
        }
    }

    public final static class DCPPlatformSettingsContract extends PlatformSettingsContract {
        @Override
        public final Uri getValuesContentUri() {
            // The URI comes from the library constant, while the column names below are fixed
            // literals in this class.
            return SettingsContract.VALUES_CONTENT_URI;
        }

        @Override
        public final String getColumnNameSpace() {
            return "namespace";
        }

        @Override
        public final String getColumnKey() {
            return "key";
        }

        @Override
        public final String getColumnValue() {
            return "value";
        }
    }
}
