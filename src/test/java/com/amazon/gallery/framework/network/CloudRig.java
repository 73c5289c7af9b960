/*
 * Builds a test fixture around the running application: it starts a CloudPhotoService at the app's
 * endpoint discovery URL, reports a connected Wi-Fi network through Robolectric's connectivity
 * shadow, and adds an account with its OAuth token, so the app's own beans send their requests to
 * that service. Tests reach the app's beans through bean() and the public fields and run a sync
 * with sync(). They must call stop() at the end, which first waits until the app's worker threads
 * rest in their thread pools. The static destroy() and awaitPollIdle() read the upload service's
 * poll thread by reflection and watch its stack to tell when it rests.
 */
package com.amazon.gallery.framework.network;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.gallery.cloudstub.CloudPhotoService;
import com.amazon.gallery.foundation.utils.di.BeanKey;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.http.PollThread;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.sync.manager.ADriveSyncManager;
import com.amazon.gallery.framework.network.watchdog.WhisperUploadService;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.photos.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A signed-in app on Wi-Fi: the real application (its tests name ThorGalleryApplication in their
 * {@code @Config}) with the cloud stand-in listening at the address of the app's
 * endpoint_discovery_url setting, so that the app's own beans reach it. stop() ends the stand-in.
 */
public final class CloudRig {
    /**
     * Auth token that both the account and the service accept; a test that expires it must set a
     * new token on both sides.
     */
    public static final String TOKEN = "token-1";

    public final ThorGalleryApplication app = (ThorGalleryApplication) RuntimeEnvironment.getApplication();
    public final Account account = new Account("customer@example.com", "com.amazon.account");
    /**
     * Assigned in the constructor, because its address comes from the app's string resource.
     */
    public final CloudPhotoService cloud;
    /**
     * Field initializers run in textual order before the constructor body, so these lookups depend
     * on app being set above them and happen before the service starts or the account exists.
     */
    public final RestClient restClient = bean(Keys.REST_CLIENT);
    public final MediaItemDao mediaItemDao = bean(Keys.MEDIA_ITEM_DAO);
    public final TagDao tagDao = bean(Keys.TAG_DAO);
    public final ADriveSyncManager syncManager = bean(Keys.SYNC_MANAGER);

    public CloudRig() throws IOException {
        // The service gets its token before start(), and it is listening before the network and
        // the account appear.
        cloud = new CloudPhotoService(app.getString(R.string.endpoint_discovery_url), account.name, "US");
        cloud.setToken(TOKEN);
        cloud.start();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        signIn();
    }

    /**
     * The app's bean.
     */
    public <T> T bean(BeanKey<T> key) {
        // Returns whatever the application's bean factory holds for the key.
        return app.getBeanFactory().getBean(key);
    }

    /**
     * Signs the account in; the app tells its account listeners.
     */
    public void signIn() {
        AccountManager accountManager = AccountManager.get(app);
        // The account is added with no password and no extras, and TOKEN is stored under the
        // "OAuth" token type, the same type the tests peek at.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, "OAuth", TOKEN);
        // idleMain runs the main thread's pending work, such as those listener calls, before the
        // caller goes on.
        GalleryRig.idleMain();
    }

    public void signOut() {
        // Removes the account with no confirmation step and then idles the main thread, as signIn
        // does.
        AccountManager.get(app).removeAccountExplicitly(account);
        GalleryRig.idleMain();
    }

    /**
     * Connects to a network of the type, or to none for -1.
     */
    public void setNetwork(int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so the connectivity manager reports none. Any
        // other type gives a connected, available network of that type with subtype 0; for example
        // TYPE_MOBILE makes a mobile network.
        shadowOf(connectivityManager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the app's background sync, as its hourly alarm does, and waits until it has ended.
     */
    public void sync() throws Exception {
        // scheduleBackgroundSync only hands the work off, so awaitIdle polls until the sync
        // threads are back waiting in their pools.
        syncManager.scheduleBackgroundSync();
        awaitIdle();
    }

    /**
     * Stops the app's upload service once its poll thread waits for the next run: a thread that
     * waits for the database loses the stop's interrupt, and the stop would wait for it forever.
     */
    public static void destroy(ServiceController<? extends WhisperUploadService> upload) throws Exception {
        awaitPollIdle(upload);
        upload.destroy();
    }

    /** Waits until the upload service's poll thread has ended its run and waits for the next. */
    public static void awaitPollIdle(ServiceController<? extends WhisperUploadService> upload) throws Exception {
        // Reads the service's private uploadQueuePollThread field by reflection, so renaming that
        // field breaks this helper.
        Thread poll = ReflectionHelpers.getField(upload.get(), "uploadQueuePollThread");
        GalleryRig.await(() -> {
            StackTraceElement[] stack = poll.getStackTrace();
            // The thread counts as resting when its top frame is wait and the frame just below it
            // is in PollThread, so it waits in PollThread itself and not deeper down. A thread
            // that has ended has an empty stack and fails the check.
            return stack.length > 1 && stack[0].getMethodName().equals("wait")
                    && stack[1].getClassName().equals(PollThread.class.getName());
        });
    }

    /**
     * Waits until the sync, network, upload and download threads wait for work, so that none of
     * them outlives the test, then stops the cloud.
     */
    public void stop() throws Exception {
        awaitIdle();
        // The service stops only once no worker is still busy sending to it.
        cloud.stop();
    }

    /**
     * Checks every live thread and picks out the app's workers by name. A matching thread that is
     * not parked in ThreadPoolExecutor.getTask is still busy, so the condition fails and is tried
     * again. If no thread matches, the condition holds at once.
     */
    private static void awaitIdle() throws Exception {
        GalleryRig.await(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // matches() needs the whole name to fit, so BackgroundSyncScheduler-1 or
                // NetworkExecutor-3 match, while the download manager's thread name must match
                // exactly.
                if (thread.getKey().getName().matches("(Background|Foreground)SyncScheduler-.*|NetworkExecutor-.*"
                        + "|WhisperUploadQueueService.*|AmazonDownloadManager") && !waitsForWork(thread.getValue())) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Every frame is scanned, not only the top one, because a pool thread waiting for work sits in
     * getTask beneath the queue's own waiting frames.
     */
    private static boolean waitsForWork(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals(ThreadPoolExecutor.class.getName()) && frame.getMethodName().equals("getTask")) {
                return true;
            }
        }
        return false;
    }
}
