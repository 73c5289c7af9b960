/*
 * Each test runs between setUp and tearDown. setUp registers a PhotoServiceImpl for the TV under
 * the receiver name and opens a ClientConnectionManager for that name; tearDown disables the
 * manager and unregisters the service. The file-path callback records its arguments and always
 * answers true, and the network callback reads a flag that a test can clear. One test sends a
 * photo and reads it back; the other checks the CommandErrorCode that playVideo fails with for an
 * unknown device, an unregistered receiver and a lost network.
 */
package com.amazon.photos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.photos.services.connection.client.ClientConnectionManager;
import com.amazon.photos.services.connection.client.ClientConnectionManager.CommandErrorCode;
import com.amazon.photos.services.connection.client.ClientConnectionManager.CommandExecutionException;
import com.amazon.photos.services.connection.client.NetworkInterface;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gallery's connection manager reaches a photo service registered on another device, over
 * the loopback transport.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoServiceRoundTripTest {
    private static final String RECEIVER = "amzn.photos.receiver";
    private final Device tv = new Device("tv-uuid", "TV");
    /**
     * Holds each fileAlreadyDownloaded call as type/collection id/photo id, so a test can check
     * the arguments that reached the callback.
     */
    private final StringBuilder downloadedAsked = new StringBuilder();
    /**
     * Read on every isConnected call; the failure test clears it and then expects NO_NETWORK.
     */
    private boolean networkConnected = true;
    private Description receiver;
    private ClientConnectionManager manager;

    @Before
    public void setUp() throws Exception {
        PhotoServiceImpl service = new PhotoServiceImpl(new ILocalFilePath() {
            @Override
            public boolean fileAlreadyDownloaded(String type, Collection collection, String photoId) {
                downloadedAsked.append(type).append('/').append(ThriftUtils.getIdentifierFromCollection(collection)).append('/').append(photoId);
                return true;
            }
        });
        receiver = Registrar.register(tv, RECEIVER, new PhotoService.Processor<PhotoServiceImpl>(service));
        manager = new ClientConnectionManager(RECEIVER, new NetworkInterface() {
            @Override
            public boolean isConnected() {
                return networkConnected;
            }
        });
        manager.enableConnections();
    }

    @After
    public void tearDown() {
        manager.disableConnections();
        Registrar.unregister(receiver);
    }

    /**
     * Builds a video at index 3 of a 12-photo collection, sent from the device "tablet-uuid"; the
     * round-trip test expects these values back.
     */
    private static AddPhoto addPhoto() {
        Collection collection = new Collection();
        collection.setCollectionId("tag-7");
        collection.setCollectionSize(12);
        Photo photo = new Photo();
        photo.id = "photo-3";
        photo.collection = collection;
        photo.collectionIndex = 3;
        photo.mediaType = MediaType.VIDEO;
        photo.url = "http://127.0.0.1/video-3";
        photo.thumb_url = "http://127.0.0.1/thumb-3";
        photo.width = 1920;
        photo.height = 1080;
        return new AddPhoto("tablet-uuid", photo);
    }

    @Test
    public void photoSentIsReadBackFromTheReceiver() throws Exception {
        // Nothing has been sent yet, so the receiver has no recent photo.
        assertNull(manager.getMostRecentPhoto(tv.getUuid()));

        AddPhoto sent = addPhoto();
        assertTrue(manager.sendPhoto(tv.getUuid(), sent));
        // The callback got the AddPhoto's device id as its type argument, followed by the
        // collection id and the photo id.
        assertEquals("tablet-uuid/tag-7/photo-3", downloadedAsked.toString());

        AddPhoto received = manager.getMostRecentPhoto(tv.getUuid());
        assertEquals(sent, received);
        assertEquals(MediaType.VIDEO, received.getPhoto().getMediaType());
        assertEquals(12, received.getPhoto().collection.getCollectionSize());
        assertEquals(2048, manager.getMaxDisplayImageSize(tv.getUuid()));
        assertTrue(manager.heartbeat(tv.getUuid()));
    }

    @Test
    public void commandsFailWhenTheReceiverIsGoneOrUnknown() throws Exception {
        // A device id with no registered service fails to connect.
        assertEquals(CommandErrorCode.DEVICE_CONNECTION_FAILED, failure(new Device("nobody", "None")));

        // seek must succeed while the service is still registered.
        manager.seek(tv.getUuid(), 10);
        Registrar.unregister(receiver);
        // The open connection breaks and the device is no longer found.
        assertEquals(CommandErrorCode.DEVICE_CONNECTION_FAILED, failure(tv));

        // This registration has no file-path callback, and stopSlideshow must still succeed
        // against it.
        receiver = Registrar.register(tv, RECEIVER, new PhotoService.Processor<PhotoServiceImpl>(new PhotoServiceImpl(null)));
        manager.stopSlideshow(tv.getUuid());
        Registrar.unregister(receiver);
        networkConnected = false;
        // The service is gone as well, yet NO_NETWORK is expected rather than
        // DEVICE_CONNECTION_FAILED.
        assertEquals(CommandErrorCode.NO_NETWORK, failure(tv));
    }

    /**
     * Runs playVideo on the device and returns the error code it failed with; a call that succeeds
     * fails the test.
     */
    private CommandErrorCode failure(Device device) {
        try {
            manager.playVideo(device.getUuid());
        } catch (CommandExecutionException e) {
            return e.errorCode;
        }
        fail("playVideo reached " + device.getUuid());
        // This line is not reached, since fail throws; the compiler still needs a return.
        return null;
    }
}
