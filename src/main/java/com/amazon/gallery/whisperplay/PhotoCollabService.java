/*
 * Exposes the photo service over WhisperPlay and routes remote commands to the connection manager.
 * The constructor only stores its collaborators. onServerStart builds the GalleryPhotoServer
 * implementation, whose overrides forward navigation, video play, pause and seek, URL lookup and
 * slideshow stop to WhisperPlayConnectionManager. createProcessor wraps that implementation in a
 * PhotoService processor, so it expects onServerStart to have run first. getDataPath separately
 * resolves an object ID string to a file path through the DAO and the disk store.
 */
package com.amazon.gallery.whisperplay;

import android.util.Log;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.photos.services.Collection;
import com.amazon.photos.services.GalleryPhotoServer;
import com.amazon.photos.services.MediaType;
import com.amazon.photos.services.PhotoService;
import com.amazon.photos.services.PhotoUrl;
import com.amazon.whisperlink.services.DefaultService;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class PhotoCollabService extends DefaultService {
    private static final String TAG = PhotoCollabService.class.getName();
    /**
     * Remote-call handler; it stays null until onServerStart assigns it.
     */
    private GalleryPhotoServer impl;
    private WhisperPlayConnectionManager whisperPlayConnectionManager;
    private DiskStore diskStore;
    private MediaItemDao mediaItemDao;

    protected PhotoCollabService(
            WhisperPlayConnectionManager whisperPlayConnectionManager,
            DiskStore diskStore,
            MediaItemDao mediaItemDao) {
        super("amzn.photos");
        this.whisperPlayConnectionManager = whisperPlayConnectionManager;
        this.diskStore = diskStore;
        this.mediaItemDao = mediaItemDao;
    }

    @Override
    public TProcessor createProcessor() {
        return new PhotoService.Processor<GalleryPhotoServer>(impl);
    }

    @Override
    public void onServerStart() {
        Log.d(TAG, "Service Starting");
        // The server gets the connection manager's local file path handler, and each server start
        // replaces any earlier instance.
        impl = new GalleryPhotoServer(whisperPlayConnectionManager.getLocalFilePathHandler()) {
            @Override
            public final void nextPhoto() throws TException {
                whisperPlayConnectionManager.next(true);
            }

            @Override
            public final void prevPhoto() throws TException {
                whisperPlayConnectionManager.previous(true);
            }

            @Override
            public final void pauseVideo() {
                whisperPlayConnectionManager.setVideoPaused();
            }

            @Override
            public final void playVideo() {
                whisperPlayConnectionManager.setVideoPlaying();
            }

            @Override
            public final void seek(int position) {
                whisperPlayConnectionManager.updateVideoState(position);
            }

            @Override
            public final boolean heartbeat(String debugInfo) {
                // Reports liveness unconditionally and ignores debugInfo.
                return true;
            }

            @Override
            public final void sendUrl(String url, Collection collection, int index, MediaType mediaType, String name) throws TException {
                // Not used
            }

            @Override
            public final PhotoUrl getUrl(String objectId, int maxWidth) throws TException {
                return whisperPlayConnectionManager.getUrlFromNetwork(objectId, maxWidth);
            }

            @Override
            public final void stopSlideshow() throws TException {
                whisperPlayConnectionManager.stopSlideshow();
            }
        };
        Log.d(TAG, "service started");
    }

    @Override
    public void onServerStop() {
        Log.d(TAG, "service stopped");
    }

    @Override
    public Object getProcessorImpl() {
        // Returns the service itself, not impl; impl is what createProcessor hands to the
        // processor.
        return this;
    }

    @Override
    public boolean isDataProvider() {
        return false;
    }

    /**
     * Prefers the item's non-empty local path and otherwise takes the first asset the disk store
     * lists, with no choice by size. It returns null when the ID matches no item or the store has
     * no asset.
     */
    public String getDataPath(String objectIdString) {
        ObjectID objectId = ObjectID.parseString(objectIdString);
        MediaItem item = mediaItemDao.getItemById(objectId);
        if (item != null) {
            if (item.getLocalPath() != null && !item.getLocalPath().isEmpty()) {
                return item.getLocalPath();
            } else {
                List<Asset> assets = diskStore.getAssets(item);
                if (assets.size() > 0) {
                    return assets.get(0).getAsset().getAbsolutePath();
                }
            }
        }
        return null;
    }
}
