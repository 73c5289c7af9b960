// Stand-in for the retail-demo library's DemoManager: the device is a store demo unit while the global
// setting "device_demo_mode" is non-zero (off by default); observers hear of its changes.
package com.amazon.kor.demo.lib;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public class DemoManager {
    private static final String DEMO_MODE = "device_demo_mode";

    private final Context context;
    private final Map<DemoFlagObserver, ContentObserver> observers = new HashMap<>();

    public DemoManager(final Context context) {
        this.context = context;
    }

    public boolean isDemo() {
        return Settings.Global.getInt(context.getContentResolver(), DEMO_MODE, 0) != 0;
    }

    public void registerDemoFlagObserver(final DemoFlagObserver observer) {
        final ContentObserver settingObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(final boolean selfChange) {
                observer.demoFlagChanged(isDemo());
            }
        };
        observers.put(observer, settingObserver);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(DEMO_MODE), false, settingObserver);
    }

    public void unregisterDemoFlagObserver(final DemoFlagObserver observer) {
        final ContentObserver settingObserver = observers.remove(observer);
        if (settingObserver != null) {
            context.getContentResolver().unregisterContentObserver(settingObserver);
        }
    }
}
