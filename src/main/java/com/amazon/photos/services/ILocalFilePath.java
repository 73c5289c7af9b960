/*
 * One query per photo, given its type string, its collection and its photo id.
 */
package com.amazon.photos.services;

/**
 * Tells the photo service whether a photo's file is already on this device.
 */
public interface ILocalFilePath {
    boolean fileAlreadyDownloaded(String type, Collection collection, String photoId);
}
