/*
 * Answers the photo service calls on the receiving side. addPhoto remembers the photo and asks the
 * local file handler whether its file is already stored, and getMostRecentAddPhoto hands back the
 * remembered photo. quit stops the server held in the public field. All other calls do nothing or
 * return fixed values.
 */
package com.amazon.photos.services;

import org.apache.thrift.TException;
import org.apache.thrift.server.TServer;

public class PhotoServiceImpl implements PhotoService.Iface {
    public TServer server;

    /**
     * Written by addPhoto and read by getMostRecentAddPhoto, possibly on different server threads,
     * and volatile makes the latest write visible to the reader. It stays null until the first
     * addPhoto.
     */
    private volatile AddPhoto mostRecentPhoto;

    private final ILocalFilePath localFilePathHandler;

    public PhotoServiceImpl(ILocalFilePath localFilePathHandler) {
        this.localFilePathHandler = localFilePathHandler;
    }

    @Override
    public void nextPhoto() throws TException {

    }

    @Override
    public void prevPhoto() throws TException {

    }

    @Override
    public final boolean addPhoto(AddPhoto photo) throws TException {
        mostRecentPhoto = photo;
        // Returns the handler's verdict on whether the file for this device, collection and photo
        // id is already present locally. The photo is recorded first, whatever the answer.
        return localFilePathHandler.fileAlreadyDownloaded(photo.deviceUUID, photo.photo.collection, photo.photo.id);
    }

    @Override
    public void playVideo() throws TException {

    }

    @Override
    public void pauseVideo() throws TException {

    }

    @Override
    public void seek(int position) throws TException {

    }

    @Override
    public final void startSlideshow() throws TException {

    }

    @Override
    public void stopSlideshow() throws TException {

    }

    @Override
    public final void setRepeatActive(boolean active) throws TException {

    }

    @Override
    public void sendUrl(String deviceUUID, Collection collection, int index, MediaType mediaType, String filePath) throws TException {

    }

    @Override
    public final AddPhoto getMostRecentAddPhoto() throws TException {
        return mostRecentPhoto;
    }

    @Override
    public final int getMaxDisplayImageSize() throws TException {
        return 2048;
    }

    @Override
    public boolean heartbeat(String deviceUUID) throws TException {
        return true;
    }

    @Override
    public final void onConnect(String deviceUUID) throws TException {

    }

    @Override
    public final void disconnect(String deviceUUID) throws TException {

    }

    @Override
    public PhotoUrl getUrl(String deviceUUID, int photoIndex) throws TException {
        return null;
    }

    @Override
    public final void quit() throws TException {
        // Stops the server only when one has been assigned to the public field; otherwise quit
        // does nothing.
        if (server != null)
            server.stop();
    }

}
