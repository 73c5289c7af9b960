/*
 * Keeps the stores, album provider, main-thread handler and executor handed in at construction,
 * plus a cover photo view and an atomically held album id. The only behaviour in this class is the
 * spinner state, which makes the cover photo visible and clears its image so the view shows empty
 * while a picture is pending.
 */
package com.amazon.gallery.framework.screensaver;

import android.os.Handler;
import android.view.View;

import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;
import com.amazon.gallery.framework.screensaver.ui.CoverPhoto;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class AlbumCoverPhotoHandler {
    private static final String TAG = AlbumCoverPhotoHandler.class.getName();

    /**
     * Holds showCoverImageSpinner as one fixed Runnable instance, so the same object can be handed
     * to a Handler and later matched to remove it.
     */
    protected final Runnable coverImageSpinnerShower = () -> showCoverImageSpinner();

    private final Handler mainThreadHandler;

    private final ExecutorService executorService;

    private final NetworkStore networkStore;

    private final DiskStore diskStore;

    private final ScreenSaverAlbumProvider screenSaverAlbumProvider;

    private final AtomicReference<String> validAlbumId = new AtomicReference<>();

    private CoverPhoto detailCoverPhoto;

    public AlbumCoverPhotoHandler(NetworkStore networkStore,
                                  DiskStore diskStore,
                                  ScreenSaverAlbumProvider screenSaverAlbumProvider,
                                  Handler mainThreadHandler,
                                  ExecutorService executorService) {
        this.networkStore = networkStore;
        this.diskStore = diskStore;
        this.screenSaverAlbumProvider = screenSaverAlbumProvider;
        this.mainThreadHandler = mainThreadHandler;
        this.executorService = executorService;
    }

    protected final void showCoverImageSpinner() {
        // Does nothing until a cover photo view has been assigned.
        if (detailCoverPhoto != null) {
            detailCoverPhoto.setVisibility(View.VISIBLE);
            // Clears the image after making the view visible, so the view stays on screen with no
            // picture in it.
            detailCoverPhoto.clearImage();
        }
    }
}
