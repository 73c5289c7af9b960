/*
 * Clears the cached device information in the application's device attribute store whenever a
 * broadcast arrives, whatever the intent holds. The store is looked up from the application on
 * every receive.
 */
package com.amazon.gallery.thor.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.upload.DeviceAttributeStore;
import com.amazon.gallery.thor.app.ThorGalleryApplication;

public class ThorDeviceAttributeReceiver
    extends BroadcastReceiver
{
    private static final String TAG = ThorDeviceAttributeReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceAttributeStore deviceAttributeStore = ThorGalleryApplication.getBean(Keys.DEVICE_ATTRIBUTE_STORE);
        deviceAttributeStore.clearCachedDeviceInformation();
    }
}
