package com.amazon.gallery.framework.network;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.gallery.cloudstub.CloudPhotoService;
import com.amazon.gallery.framework.data.dao.ibf.IBFUtility;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.LocalMediaItemDaoSqliteImpl;
import com.amazon.gallery.framework.data.dao.sqlite.tag.LocalTagDaoSqliteImpl;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.SennaSyncListener;
import com.amazon.gallery.framework.network.http.senna.sync.manager.ADriveSyncManager;
import com.amazon.gallery.framework.network.http.senna.sync.tasks.SyncTaskFactory;
import com.amazon.gallery.framework.network.upload.DeviceAttributeStore;
import com.amazon.gallery.framework.network.watchdog.ActiveAccountAccessor;
import com.amazon.photos.utils.HttpUtils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The network layer wired as the app wires its beans, against the cloud service stand-in on the
 * loopback interface, with a signed-in account and a Wi-Fi connection.
 */
public final class CloudRig {
    public static final String TOKEN = "token-1";

    public final Application context = RuntimeEnvironment.getApplication();
    public final CloudPhotoService cloud;
    public final Account account = new Account("customer@example.com", "com.amazon.account");
    public final SharedPreferences preferences = context.getSharedPreferences("galleryKindleSharedPrefs", Context.MODE_PRIVATE);
    public final LocalTagDaoSqliteImpl tagDao;
    public final LocalMediaItemDaoSqliteImpl mediaItemDao;
    public final NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);
    public final ActiveAccountAccessor accountAccessor = new ActiveAccountAccessor(context);
    public final RestClient restClient;
    public final CoverIdWarehouse coverIdWarehouse;
    public final SyncTaskFactory syncTaskFactory;
    public final ADriveSyncManager syncManager;

    public CloudRig() throws IOException {
        cloud = new CloudPhotoService("customer@example.com", "US");
        cloud.setToken(TOKEN);
        cloud.start();
        signIn();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // As the application starts: a fresh install counts as an account with typed collections.
        IBFUtility.isMentosAccount = preferences.getBoolean("isMentosAccount", true);
        GalleryDBConnectionManager db = new GalleryDBConnectionManager(context);
        tagDao = new LocalTagDaoSqliteImpl(db);
        mediaItemDao = new LocalMediaItemDaoSqliteImpl(db, tagDao);
        DeviceAttributeStore device = new DeviceAttributeStore() {
            @Override
            public String getDeviceType() {
                return "KINDLE";
            }

            @Override
            public String getDeviceSerialNumber() {
                return "SERIAL1";
            }

            @Override
            public void clearCachedDeviceInformation() {
            }
        };
        // As on the device, several threads share the client.
        restClient = new RestClient(new HttpFactory(context, new DefaultHttpClient(new PoolingClientConnectionManager(),
                HttpUtils.createHttpClient(context).getParams()), networkConnectivity,
                device, cloud.getEndpointDiscoveryUrl()));
        coverIdWarehouse = new CoverIdWarehouse(restClient, mediaItemDao, tagDao);
        syncTaskFactory = new SyncTaskFactory(context, preferences, networkConnectivity, NetworkExecutor.getInstance(),
                restClient, mediaItemDao, tagDao, coverIdWarehouse, accountAccessor);
        syncManager = new ADriveSyncManager(preferences, syncTaskFactory, new SennaSyncListener() {
            @Override
            public void onFirstSyncCompleted() {
            }
        }, mediaItemDao);
    }

    public void signIn() {
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, "OAuth", TOKEN);
    }

    public void signOut() {
        AccountManager.get(context).removeAccountExplicitly(account);
    }

    /**
     * Connects to a network of the type, or to none for -1.
     */
    public void setNetwork(int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Waits up to ten seconds for the condition.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the sync, network, upload and download threads wait for work, so that none of
     * them outlives the test, then stops the cloud.
     */
    public void stop() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    if (thread.getKey().getName().matches("(Background|Foreground)SyncScheduler-.*|NetworkExecutor-.*"
                            + "|WhisperUploadQueueService.*|AmazonDownloadManager") && !waitsForWork(thread.getValue())) {
                        return false;
                    }
                }
                return true;
            }
        });
        cloud.stop();
    }

    private static boolean waitsForWork(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals(ThreadPoolExecutor.class.getName()) && frame.getMethodName().equals("getTask")) {
                return true;
            }
        }
        return false;
    }
}
