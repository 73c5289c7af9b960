/*
 * Wraps a context so that getSystemService answers DEVICE_INFO_SERVICE with the wrapper's single
 * SSODeviceInfo and passes every other name to the wrapped context.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A context that adds the identity services ("dcp_device_info") to the system services of the
 * context it wraps.
 */
public class ServiceWrappingContext extends ContextWrapper {
    static final String DEVICE_INFO_SERVICE = "dcp_device_info";

    private final SSODeviceInfo mDeviceInfo = new SSODeviceInfo();

    private ServiceWrappingContext(final Context context) {
        super(context);
    }

    /**
     * An existing wrapper is returned unchanged, so wrapping twice never nests. The private
     * constructor makes this method the only way to build one.
     */
    public static Context create(final Context context) {
        return context instanceof ServiceWrappingContext ? context : new ServiceWrappingContext(context);
    }

    @Override
    public Object getSystemService(final String name) {
        if (DEVICE_INFO_SERVICE.equals(name)) {
            return mDeviceInfo;
        }
        return super.getSystemService(name);
    }
}
