/*
 * Describes one stored asset by its path, format and power-of-two size. DiskStore builds these
 * from requested sizes and also rebuilds them from file names of the form "<size>.<extension>".
 */
package com.amazon.gallery.framework.data.store;

import com.amazon.gallery.framework.model.media.MediaType;

import java.io.File;

/**
 * A file the disk store keeps for a media item: the item at one size, whose longer side is the
 * power of two p2Size, in one format. The file need not exist.
 */
public final class Asset {

    /**
     * Each type's extension is the suffix of its files' names. getAssetType never picks GIF, but
     * getAssets still recognises gif files already on disk.
     */
    public enum AssetType {
        JPG("jpg"),
        GIF("gif"),
        MP4("mp4");

        final String extension;

        AssetType(String extension) {
            this.extension = extension;
        }

        /**
         * The format the items of a type are stored in.
         */
        public static AssetType getAssetType(MediaType mediaType) {
            return mediaType == MediaType.VIDEO ? MP4 : JPG;
        }
    }

    private final File asset;
    private final AssetType assetType;
    private final int p2Size;

    /**
     * Package-private, so only the store package creates assets.
     */
    Asset(File asset, AssetType assetType, int p2Size) {
        this.asset = asset;
        this.assetType = assetType;
        this.p2Size = p2Size;
    }

    public File getAsset() {
        return asset;
    }

    public AssetType getAssetType() {
        return assetType;
    }

    public int getP2Size() {
        return p2Size;
    }
}
