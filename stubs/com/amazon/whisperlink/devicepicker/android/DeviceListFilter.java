// Stands in for the WhisperLink device picker's filter
// (com.amazon.whisperlink.devicepicker.android.DeviceListFilter): the app's say on which found
// devices the picker lists.
package com.amazon.whisperlink.devicepicker.android;

import com.amazon.whisperlink.service.Device;

public interface DeviceListFilter {
    boolean isApplicable(Device device);
}
