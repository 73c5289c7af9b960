// Stands in for the WhisperLink device picker (com.amazon.whisperlink.devicepicker.android.DeviceListButton):
// a click opens a dialog listing the devices that discovery finds with one of the service ids,
// or the no-device label when there are none; it tells its listener what is picked and when
// devices come and go.
package com.amazon.whisperlink.devicepicker.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.amazon.whisperlink.devicepicker.android.resources.R;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceListButton extends ImageButton implements View.OnClickListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<String> serviceIds = Collections.emptyList();
    private DeviceListFilter customFilter;
    private DeviceListListener listener;
    private List<Device> selectedDevices = new ArrayList<Device>();
    private Boolean devicesAvailable;
    private Dialog dialog;

    private final Runnable availabilityWatcher = new Runnable() {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportAvailability();
                }
            });
        }
    };

    public DeviceListButton(Activity activity) {
        super(activity);
        setOnClickListener(this);
        Registrar.addListener(availabilityWatcher);
    }

    public void setServiceIds(List<String> serviceIds) {
        this.serviceIds = serviceIds;
    }

    public void setCustomFilter(DeviceListFilter customFilter) {
        this.customFilter = customFilter;
    }

    /**
     * The listener is told at once whether devices are available.
     */
    public void setListener(DeviceListListener listener) {
        this.listener = listener;
        devicesAvailable = null;
        availabilityWatcher.run();
    }

    /**
     * The devices shown as selected.
     */
    public void setInitialDevices(List<Device> devices) {
        selectedDevices = new ArrayList<Device>(devices);
    }

    public void tearDown() {
        Registrar.removeListener(availabilityWatcher);
        listener = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The devices found with one of the service ids that the custom filter lets through.
     */
    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>();
        for (Device device : Registrar.getDevices(serviceIds)) {
            if (customFilter == null || customFilter.isApplicable(device)) {
                devices.add(device);
            }
        }
        return devices;
    }

    private void reportAvailability() {
        boolean available = !getDevices().isEmpty();
        if (listener != null && (devicesAvailable == null || devicesAvailable != available)) {
            devicesAvailable = available;
            listener.onDeviceAvailabilityChanged(this, available);
        }
    }

    private String serviceIdOf(Device device) {
        for (String serviceId : serviceIds) {
            if (Registrar.lookup(device, serviceId) != null) {
                return serviceId;
            }
        }
        return null;
    }

    /**
     * Picking a device that is selected unselects it.
     */
    @Override
    public void onClick(View view) {
        final List<Device> devices = getDevices();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(R.string.title_text);
        if (devices.isEmpty()) {
            builder.setMessage(R.string.no_device_label);
        } else {
            String[] names = new String[devices.size()];
            int checked = -1;
            for (int i = 0; i < names.length; i++) {
                names[i] = devices.get(i).getFriendlyName();
                if (selectedDevices.contains(devices.get(i))) {
                    checked = i;
                }
            }
            builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Device device = devices.get(which);
                    if (listener != null && selectedDevices.contains(device)) {
                        listener.onDeviceUnselected(DeviceListButton.this, device, serviceIdOf(device));
                    } else if (listener != null) {
                        listener.onDeviceSelected(DeviceListButton.this, device, serviceIdOf(device));
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog = null;
                if (listener != null) {
                    listener.onDeviceDialogClose(DeviceListButton.this, selectedDevices, serviceIds);
                }
            }
        });
        dialog = builder.show();
    }
}
