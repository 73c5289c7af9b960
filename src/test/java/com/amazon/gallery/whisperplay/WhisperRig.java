package com.amazon.gallery.whisperplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanAwareApplication;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.WhisperplayConnectionEvent;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.dialog.DialogManager;
import com.amazon.gallery.framework.gallery.view.ViewDescriptorQuery;
import com.amazon.gallery.framework.gallery.view.ViewRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;
import com.amazon.gallery.thor.whisperplay.ThorWhisperPlayConnectionManager;
import com.amazon.photos.R;
import com.amazon.photos.services.AddPhoto;
import com.amazon.photos.services.Collection;
import com.amazon.photos.services.ILocalFilePath;
import com.amazon.photos.services.PhotoService;
import com.amazon.photos.services.PhotoServiceImpl;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Connection;
import com.squareup.otto.Subscribe;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.thrift.TException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Both ends of a WhisperPlay session in this process: the gallery, wired as the app wires its
 * beans, over the cloud stand-in's photos, with its WhisperPlay service started; and a TV that
 * registers the receiver service, keeps what it is sent and calls the gallery back.
 */
public final class WhisperRig {
    /** The application scope: the dialogs. */
    public static final class App extends BeanAwareApplication {
        public App() {
            super(new BeanFactory() {
                @Override
                public void init(Context context) {
                    putBean(Keys.DIALOG_MANAGER, new DialogManager());
                }
            });
        }
    }

    /** The gallery screen's chrome, with the stub that the WhisperPlay panel inflates into. */
    public static final class GalleryScreen extends BeanAwareActivity {
        public GalleryScreen() {
            super(new BeanFactory() {
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            RelativeLayout chrome = new RelativeLayout(this);
            chrome.setId(R.id.gallery_chrome_layout_container);
            FrameLayout breadcrumbBar = new FrameLayout(this);
            breadcrumbBar.setId(R.id.chrome_breadcrumb_bar);
            chrome.addView(breadcrumbBar);
            ViewStub stub = new ViewStub(this, R.layout.whisperplay_container);
            stub.setId(R.id.whisper_play_container_stub);
            stub.setInflatedId(R.id.whisper_play_container_inflatedId);
            root.addView(chrome);
            root.addView(stub);
            setContentView(root);
        }
    }

    /** The app's WhisperPlay service, with the beans the application would give it. */
    public static final class GalleryWhisperService extends AbstractWhisperService {
        static WhisperRig rig;

        @Override
        protected WhisperPlayConnectionManager getWhisperPlayConnectionManager() {
            return rig.manager;
        }

        @Override
        protected DiskStore getDiskStore() {
            return rig.gallery.diskStore;
        }

        @Override
        protected MediaItemDao getMediaItemDao() {
            return rig.cloud.mediaItemDao;
        }
    }

    /** The receiving device's photo service; it has none of the sent files yet. */
    public static final class Tv extends PhotoServiceImpl {
        /** The ids of the photos sent, in order. */
        public final List<String> received;
        public final List<String> calls = new CopyOnWriteArrayList<String>();
        public volatile boolean silent;

        Tv() {
            this(new CopyOnWriteArrayList<String>());
        }

        private Tv(final List<String> received) {
            super(new ILocalFilePath() {
                @Override
                public boolean fileAlreadyDownloaded(String type, Collection collection, String photoId) {
                    received.add(photoId);
                    return false;
                }
            });
            this.received = received;
        }

        @Override
        public void playVideo() {
            calls.add("play");
        }

        @Override
        public void pauseVideo() {
            calls.add("pause");
        }

        @Override
        public void seek(int position) {
            calls.add("seek:" + position);
        }

        @Override
        public void stopSlideshow() {
            calls.add("stopSlideshow");
        }

        @Override
        public boolean heartbeat(String deviceUUID) throws TException {
            // The gallery waits ten seconds between beats with SystemClock.sleep, which returns at
            // once under Robolectric: the TV paces the beats, as the wait would on a device.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (silent) {
                throw new TException("no answer");
            }
            return true;
        }
    }

    public final CloudRig cloud = new CloudRig();
    public final GalleryRig gallery = new GalleryRig();
    public final String album = cloud.cloud.addAlbum("ALBUM", "Trip");
    public final Device tvDevice = new Device("tv-uuid", "Living room TV");
    public final Tv tv = new Tv();
    public final List<WhisperplayConnectionEvent> events = new CopyOnWriteArrayList<WhisperplayConnectionEvent>();
    public ViewRig view;
    public GalleryScreen screen;
    public ThorWhisperPlayConnectionManager manager;
    public WhisperPlayController controller;
    private Description tvService;
    private ServiceController<GalleryWhisperService> service;
    private Connection<PhotoService.Client> toGallery;

    public WhisperRig() throws Exception {
    }

    /**
     * Syncs the cloud's items and opens the grid; the gallery starts WhisperPlay as its screen
     * resumes, and the platform starts its service.
     */
    public void open() throws Exception {
        cloud.syncTaskFactory.getColdBootTask(null, SyncType.BACKGROUND).run();
        view = new ViewRig(gallery);
        view.awaitLayout(LayoutType.GRID);
        screen = Robolectric.buildActivity(GalleryScreen.class).setup().get();
        NetworkStore networkStore = new NetworkStore(cloud.restClient, gallery.diskStore, cloud.mediaItemDao,
                new DefaultHttpClient(new PoolingClientConnectionManager()), new Profiler());
        manager = new ThorWhisperPlayConnectionManager(cloud.context, cloud.restClient, networkStore, gallery.diskStore,
                cloud.mediaItemDao, cloud.tagDao, new ViewDescriptorQuery(), new Profiler());
        GlobalMessagingBus.register(this);
        GalleryWhisperService.rig = this;
        service = Robolectric.buildService(GalleryWhisperService.class).create();
        controller = new WhisperPlayController(manager);
        controller.setViewManager(view.viewManager);
        controller.indexConverter = layoutIndex -> layoutIndex;
        view.viewManager.addViewStateListener(manager);
        manager.initWithActivity(screen, true, view.viewManager);
        // The bind waits three seconds after the screen resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        GalleryRig.idleMain();
    }

    @Subscribe
    public void onWhisperplayConnectionEvent(WhisperplayConnectionEvent event) {
        events.add(event);
    }

    public void tvArrives() throws Exception {
        tvService = Registrar.register(tvDevice, "amzn.photos.receiver", new PhotoService.Processor<Tv>(tv));
        GalleryRig.idleMain();
    }

    public void tvLeaves() {
        Registrar.unregister(tvService);
        tvService = null;
    }

    /** The user taps the WhisperPlay button: the picker shows. */
    public ShadowAlertDialog openPicker() {
        manager.whisperButtonClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The TV arrives and the user picks it. */
    public void connect() throws Exception {
        tvArrives();
        openPicker().clickOnItem(0);
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isWhisperPlayModeEnabled();
            }
        });
    }

    /** The user taps the item of the grid, in WhisperPlay mode. */
    public boolean tap(int index) {
        Layout grid = view.viewManager.getCurrentLayout();
        controller.setLayout(grid);
        float[] point = ViewRig.centerOf(grid, index);
        return controller.onTap(point[0], point[1]);
    }

    /** The TV's last received photo, once it is one with an address. */
    public AddPhoto awaitShown(final String id) throws Exception {
        GalleryRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AddPhoto photo = tv.getMostRecentAddPhoto();
                return photo != null && photo.photo.id.equals(id) && photo.photo.url != null;
            }
        });
        return tv.getMostRecentAddPhoto();
    }

    /** The TV's client of the gallery's WhisperPlay service. */
    public PhotoService.Client gallery() throws Exception {
        if (toGallery == null) {
            Device tablet = Registrar.getLocalDevice();
            toGallery = new Connection<PhotoService.Client>(tablet, Registrar.lookup(tablet, "amzn.photos"),
                    new PhotoService.Client.Factory());
            toGallery.connect(5000);
        }
        return toGallery.getClient();
    }

    public void close() throws Exception {
        if (toGallery != null) {
            toGallery.close();
        }
        manager.disconnectSession();
        manager.onPause();
        GlobalMessagingBus.unregister(this);
        service.destroy();
        if (tvService != null) {
            tvLeaves();
        }
        view.viewManager.onDestroy();
        GalleryRig.idleMain();
        cloud.stop();
    }
}
