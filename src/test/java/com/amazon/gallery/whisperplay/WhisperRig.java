/*
 * Builds both ends of a WhisperPlay session for the tests in this package and tears them down
 * again. Construction creates a signed-in app over CloudRig with one album, the Tv receiver object
 * and the connection manager bean. open() syncs and starts the launcher and the app's WhisperPlay
 * service. tvArrives and connect register the TV and pick it, while tap, gallery and awaitShown
 * drive and observe the session from either side. Connection events are collected from the global
 * messaging bus once open() has registered the rig, and close() undoes everything and must run
 * after each test.
 */
package com.amazon.gallery.whisperplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.WhisperplayConnectionEvent;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.gallery.thor.di.AppKeys;
import com.amazon.gallery.thor.whisperplay.ThorWhisperService;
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

import org.apache.thrift.TException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Both ends of a WhisperPlay session in this process: the signed-in app's launcher over the cloud
 * stand-in's items, with the app's WhisperPlay service; and a TV that registers the receiver
 * service, keeps what it is sent and calls the gallery back. Tests run the real application.
 */
public final class WhisperRig {

    /** The receiving device's photo service; it has none of the sent files yet. */
    public static final class Tv extends PhotoServiceImpl {
        /** The ids of the photos sent, in order. */
        public final List<String> received;
        /**
         * Every playback and slideshow call the gallery makes, in order, as strings such as
         * "seek:45000". It is copy-on-write because calls arrive on another thread while the test
         * reads the list.
         */
        public final List<String> calls = new CopyOnWriteArrayList<String>();
        /**
         * When set, heartbeat throws, so the gallery sees the TV as not answering. It is volatile
         * because the test sets it while another thread runs heartbeat.
         */
        public volatile boolean silent;

        Tv() {
            this(new CopyOnWriteArrayList<String>());
        }

        /**
         * The receiver's local-file check is where each sent photo id is recorded. Answering false
         * means the TV never has the file, which the session test shows leads to a second send
         * with the cloud address, so each shown photo appears twice.
         */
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
                // Restores the interrupt flag so that a thread being shut down still sees it.
                Thread.currentThread().interrupt();
            }
            if (silent) {
                throw new TException("no answer");
            }
            return true;
        }
    }

    public final CloudRig cloud = new CloudRig();
    public final StartRig start = new StartRig();
    /**
     * Field initializers run in order, so the album exists in the cloud before open() syncs it.
     */
    public final String album = cloud.cloud.addAlbum("ALBUM", "Trip");
    public final Device tvDevice = new Device("tv-uuid", "Living room TV");
    public final Tv tv = new Tv();
    public final List<WhisperplayConnectionEvent> events = new CopyOnWriteArrayList<WhisperplayConnectionEvent>();
    /**
     * Taken from the app's beans through CloudRig, so tests read and drive the session state
     * directly.
     */
    public final WhisperPlayConnectionManager manager = cloud.bean(AppKeys.WHISPER_PLAY_CONNECTION_MANAGER);
    public ActivityController<ThorLauncherActivity> launcher;
    public ViewManager viewManager;
    /**
     * Non-null only while the TV is registered; close() checks it to decide whether to unregister.
     */
    private Description tvService;
    private ServiceController<ThorWhisperService> service;
    /**
     * Opened lazily by gallery() and closed in close().
     */
    private Connection<PhotoService.Client> toGallery;

    public WhisperRig() throws Exception {
    }

    /**
     * Syncs the cloud's items and starts the launcher on them; the launcher starts WhisperPlay
     * as it resumes, and the platform starts the app's WhisperPlay service.
     */
    public void open() throws Exception {
        cloud.sync();
        // Registered before the launcher starts, so no connection event from its start is missed.
        GlobalMessagingBus.register(this);
        launcher = start.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        viewManager = StartRig.viewManager(launcher.get());
        // Waits until the launcher's view holds as many items as the album, so that taps can find
        // them.
        StartRig.awaitItems(viewManager, cloud.cloud.getItemIds(album).size());
        // The app's WhisperPlay service is created here by the test, as the method comment says
        // the platform would.
        service = Robolectric.buildService(ThorWhisperService.class).create();
        // The bind waits three seconds after the screen resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Runs whatever the delayed bind posted before open() returns.
        GalleryRig.idleMain();
    }

    @Subscribe
    public void onWhisperplayConnectionEvent(WhisperplayConnectionEvent event) {
        events.add(event);
    }

    public void tvArrives() throws Exception {
        // The TV registers under the receiver service id. The gallery's own service,
        // "amzn.photos", is what gallery() looks up and what the picker leaves out.
        tvService = Registrar.register(tvDevice, "amzn.photos.receiver", new PhotoService.Processor<Tv>(tv));
        GalleryRig.idleMain();
    }

    public void tvLeaves() {
        Registrar.unregister(tvService);
        // Cleared so that close() does not unregister a second time.
        tvService = null;
    }

    /** The user taps the WhisperPlay button: the picker shows. */
    public ShadowAlertDialog openPicker() {
        // The same entry point as the header button: while no session is active it shows the
        // picker, and while connected it ends the session.
        manager.whisperButtonClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The TV arrives and the user picks it. */
    public void connect() throws Exception {
        tvArrives();
        openPicker().clickOnItem(0);
        GalleryRig.await(manager::isWhisperPlayModeEnabled);
    }

    /** The launcher's view of the WhisperPlay panel. */
    public View panel(int id) {
        return launcher.get().findViewById(id);
    }

    /** Runs the launcher's view until it shows a layout of the type. */
    public void awaitLayout(LayoutType type) throws Exception {
        StartRig.awaitFrames(() -> viewManager.getCurrentLayout() != null && viewManager.getCurrentLayout().getType() == type);
    }

    /**
     * The user taps the cloud item in the launcher's grid, once the grid stands still. The grid
     * moves under the WhisperPlay panel, so the tap goes where the grid's own hit test finds the
     * item on the screen.
     */
    public boolean tap(String id) throws Exception {
        View screen = launcher.get().getWindow().getDecorView();
        // The grid, x and y where the item was last found, kept across frames so that consecutive
        // scans can be compared.
        Object[] seen = new Object[3];
        StartRig.awaitFrames(() -> {
            Layout grid = viewManager.getCurrentLayout();
            // Scans the screen in 4-pixel steps while the current layout is a grid, asking the
            // layout which item lies at each point.
            for (float y = 0; grid != null && grid.getType() == LayoutType.GRID && y < screen.getHeight(); y += 4) {
                for (float x = 0; x < screen.getWidth(); x += 4) {
                    HitTestResult hit = grid.hitTest(x, y);
                    if (hit != null && hit.layoutItem instanceof MediaItemDrawable
                            && ((MediaItemDrawable) hit.layoutItem).getMediaItem().getObjectId().equals(ObjectID.parseString(id))) {
                        // A tap counts only when two frames in a row find the item at the same
                        // point in the same layout, so a grid still moving under the panel is not
                        // tapped. For example, finding it at x=8,y=12 and then at x=8,y=16 stores
                        // the new point and returns false.
                        boolean still = grid == seen[0] && Float.valueOf(x).equals(seen[1]) && Float.valueOf(y).equals(seen[2]);
                        seen[0] = grid;
                        seen[1] = x;
                        seen[2] = y;
                        return still;
                    }
                }
            }
            // The item was not found, or the layout is not a grid, so frames keep running.
            return false;
        });
        // Taps at the last stable point through the view manager's controller and returns its
        // result.
        return viewManager.getController().onTap((Float) seen[1], (Float) seen[2]);
    }

    /** The TV's last received photo, once it is one with an address. */
    public AddPhoto awaitShown(final String id) throws Exception {
        GalleryRig.await(() -> {
            AddPhoto photo = tv.getMostRecentAddPhoto();
            // Skips any send for this id that has no url, such as the first send of a photo the TV
            // had no file for.
            return photo != null && photo.photo.id.equals(id) && photo.photo.url != null;
        });
        return tv.getMostRecentAddPhoto();
    }

    /** The TV's client of the gallery's WhisperPlay service. */
    public PhotoService.Client gallery() throws Exception {
        if (toGallery == null) {
            // Both ends run in this process, so the gallery's service is looked up on the local
            // device under "amzn.photos".
            Device tablet = Registrar.getLocalDevice();
            toGallery = new Connection<PhotoService.Client>(tablet, Registrar.lookup(tablet, "amzn.photos"),
                    new PhotoService.Client.Factory());
            // Connects only once; later calls reuse the same client.
            toGallery.connect(5000);
        }
        return toGallery.getClient();
    }

    public void close() throws Exception {
        if (toGallery != null) {
            toGallery.close();
        }
        // Ends any session before the launcher and the service go away.
        manager.disconnectSession();
        GlobalMessagingBus.unregister(this);
        if (launcher != null) {
            launcher.pause().stop().destroy();
            // open() sets both the launcher and the service, so a non-null launcher means there is
            // a service to destroy.
            service.destroy();
        }
        if (tvService != null) {
            tvLeaves();
        }
        // Runs what the teardown posted to the main looper before the cloud stops.
        GalleryRig.idleMain();
        cloud.stop();
    }
}
