// Stands in for the WhisperLink SDK's Android host of an app's services
// (com.amazon.whisperlink.services.android.DefaultAndroidWhisperPlayService): while it runs, each
// of its processors is registered on the local device and served over loopback.
package com.amazon.whisperlink.services.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.transport.TTransportException;

public abstract class DefaultAndroidWhisperPlayService extends Service {
    private static final String TAG = DefaultAndroidWhisperPlayService.class.getName();
    private final List<Description> registered = new ArrayList<Description>();
    private WPProcessor[] processors = new WPProcessor[0];

    protected abstract WPProcessor[] getProcessors();

    @Override
    public void onCreate() {
        super.onCreate();
        processors = getProcessors();
        for (WPProcessor processor : processors) {
            processor.onServerStart();
            try {
                registered.add(Registrar.register(Registrar.getLocalDevice(), processor.getSid(), processor.createProcessor()));
            } catch (TTransportException e) {
                Log.e(TAG, "Couldn't start service " + processor.getSid(), e);
            }
        }
    }

    @Override
    public void onDestroy() {
        for (Description description : registered) {
            Registrar.unregister(description);
        }
        registered.clear();
        for (WPProcessor processor : processors) {
            processor.onServerStop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
