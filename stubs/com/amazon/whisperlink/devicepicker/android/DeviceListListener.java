// Stands in for the WhisperLink device picker's callbacks
// (com.amazon.whisperlink.devicepicker.android.DeviceListListener).
package com.amazon.whisperlink.devicepicker.android;

import android.view.View;

import com.amazon.whisperlink.service.Device;

import java.util.List;

public interface DeviceListListener {
    void onDeviceAvailabilityChanged(View view, boolean devicesAvailable);

    void onDeviceDialogClose(View view, List<Device> devices, List<String> serviceIds);

    void onDeviceSelected(View view, Device device, String serviceId);

    void onDeviceUnselected(View view, Device device, String serviceId);

    void onPlayNow(View view);
}
