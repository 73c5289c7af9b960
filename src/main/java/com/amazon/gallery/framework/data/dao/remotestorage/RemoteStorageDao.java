package com.amazon.gallery.framework.data.dao.remotestorage;

/**
 * The application bean for the cloud storage figures; the network layer asks the cloud for them
 * each time, so it holds nothing.
 */
public class RemoteStorageDao {
}
