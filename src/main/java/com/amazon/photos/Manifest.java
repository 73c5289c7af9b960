/*
 * Holds permission name strings as constants, grouped inside a nested permission class.
 */
package com.amazon.photos;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String CMS_CALLBACK_ACCESS="com.amazon.kindle.cms.CMS_CALLBACK_ACCESS";

        public static final java.lang.String ftue="com.amazon.kindle.tablet.permission.ftue";
    }

}
