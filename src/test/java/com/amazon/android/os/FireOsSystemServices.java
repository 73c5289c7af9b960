// Test-side stand-in for the Fire OS system services: a Robolectric shadow of the platform's
// ContextImpl (named in robolectric.properties) whose getSystemService also answers with the
// Fire OS services of stubs/: "user" (amazon.os.AmazonUserManager), "amazon_download"
// (com.amazon.android.app.AmazonDownloadManager) and "softkeybar"
// (com.amazon.android.softkey.SoftkeyBarManager), one of each per application, as a Fire
// device's system server holds them.
package com.amazon.android.os;

import amazon.os.AmazonUserManager;

import android.app.Application;
import android.content.Context;

import com.amazon.android.app.AmazonDownloadManager;
import com.amazon.android.softkey.SoftkeyBarManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class FireOsSystemServices extends ShadowContextImpl {

    private static Application application;
    private static final Map<String, Object> services = new HashMap<String, Object>();

    @Override
    @Implementation
    protected Object getSystemService(final String name) {
        final Object service = fireOsService(name);
        return service != null ? service : super.getSystemService(name);
    }

    private static Object fireOsService(final String name) {
        // Asked outside the lock: a background thread waiting here for the application being
        // created must not hold the lock the creating thread needs.
        final Application app = RuntimeEnvironment.getApplication();
        if (app == null) {
            return null;
        }
        synchronized (FireOsSystemServices.class) {
            return fireOsService(name, app);
        }
    }

    private static Object fireOsService(final String name, final Application app) {
        if (app != application) {
            application = app;
            services.clear();
        }
        Object service = services.get(name);
        if (service == null) {
            if (Context.USER_SERVICE.equals(name)) {
                service = new AmazonUserManager(app);
            } else if ("amazon_download".equals(name)) {
                service = new AmazonDownloadManager(app);
            } else if ("softkeybar".equals(name)) {
                service = new SoftkeyBarManager();
            } else {
                return null;
            }
            services.put(name, service);
        }
        return service;
    }
}
