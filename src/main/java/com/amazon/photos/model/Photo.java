package com.amazon.photos.model;

/**
 * Places the 'Acts Like', 'Is A', ... traits of a Photo.
 */
public interface Photo extends Metadata {

    int getWidth();

    int getHeight();

    /**
     * Gets the asset hash.
     *
     * @return the assetHash as an int.
     */
    int getAssetHash();

    /**
     * Gets the created date.
     *
     * @return the createdDate as a long.
     */
    long getCreatedDate();

    int getOrientation();

}
