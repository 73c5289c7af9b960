/*
 * Plays an animated GIF in the single view. play adds this view to the container at full size and
 * starts a thread that finds the GIF file, on disk or fetched through the NetworkStore, and then
 * hands its file URI to the GifView. setDiskStore and setNetworkStore must be called before play,
 * because the thread uses both. stop sets a flag that the thread checks before it shows the file,
 * and takes the view out of its container.
 */
package com.amazon.gallery.framework.gallery.view.android;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.network.disk.NetworkStore;

import java.io.File;

/**
 * Plays an animated GIF: the item's file on the device, or else its original from the cloud,
 * downloaded first.
 */
public class GifPlayerWebView extends GifView implements SingleViewMediaPlayer {
    private DiskStore diskStore;
    private NetworkStore networkStore;
    /**
     * It is volatile because stop writes it on the caller's thread while the loader thread reads
     * it.
     */
    private volatile boolean stopped;

    public GifPlayerWebView(Context context) {
        super(context);
    }

    public final void setDiskStore(DiskStore diskStore) {
        this.diskStore = diskStore;
    }

    public final void setNetworkStore(NetworkStore networkStore) {
        this.networkStore = networkStore;
    }

    @Override
    public final void play(final MediaItem mediaItem, ViewGroup container) {
        stopped = false;
        container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        new Thread("GifLoader") {
            @Override
            public void run() {
                final File file = getFile(mediaItem);
                // A stop that comes during the fetch keeps the image from being set.
                if (file != null && !stopped) {
                    setImageUri(Uri.fromFile(file));
                }
            }
        }.start();
    }

    @Override
    public final void stop() {
        stopped = true;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private File getFile(MediaItem mediaItem) {
        File file = diskStore.getOriginal(mediaItem);
        if (!file.exists()) {
            // This fetches a GIF asset at the item's own width and height, scaled to fit, and then
            // reads it back from the disk store under the same size and type.
            if (!networkStore.loadContentSynchronously(mediaItem, mediaItem.getWidth(), mediaItem.getHeight(),
                    ScaleMode.SCALE_TO_FIT, Asset.AssetType.GIF)) {
                return null;
            }
            final Asset asset = diskStore.getAsset(mediaItem, mediaItem.getWidth(), mediaItem.getHeight(),
                    Asset.AssetType.GIF);
            file = asset == null ? null : asset.getAsset();
        }
        return file != null && file.exists() ? file : null;
    }
}
