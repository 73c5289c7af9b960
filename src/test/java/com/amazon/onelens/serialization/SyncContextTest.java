/*
 * Tests the set-reconciliation sync between a client and a server built over in-memory photo
 * databases. The client context is built from a database's folders and photos. The server context
 * is an IBF and a strata estimator filled with every object's keys. The client trades marshalled
 * requests and responses with the server until it reports the protocol done, then applies the
 * difference to its own database. Further tests feed the client hand-made responses to check the
 * retry size after an undecodable IBF, the size limit and the rejection of truncated messages.
 */
package com.amazon.onelens.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.adrive.setrec.SyncKey;
import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.StrataEstimator;
import com.google.common.collect.Iterables;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SyncContextTest {
    private static final ProtocolVersion VERSION = ProtocolVersion.V7;

    /** The photos and folders of one peer. */
    private static final class MapDatabase implements PhotoDatabase {
        /**
         * Keyed by object id. The update methods ignore the old value and store the new one, so
         * after applyDifference the maps can be compared directly with the server's.
         */
        final Map<String, SyncFolder> folders = new HashMap<>();
        final Map<String, SyncPhoto> photos = new HashMap<>();

        public SyncFolder getFolder(String id) { return folders.get(id); }
        public SyncPhoto getPhoto(String id) { return photos.get(id); }
        public void addFolder(String id, SyncFolder f) { folders.put(id, f); }
        public void addPhoto(String id, SyncPhoto p) { photos.put(id, p); }
        public void updateFolder(String id, SyncFolder o, SyncFolder f) { folders.put(id, f); }
        public void updatePhoto(String id, SyncPhoto o, SyncPhoto p) { photos.put(id, p); }
        public void deleteFolder(String id) { folders.remove(id); }
        public void deletePhoto(String id) { photos.remove(id); }

        void add(SyncFolder f) { folders.put(f.id, f); }
        void add(SyncPhoto p) { photos.put(p.id, p); }
    }

    private static SyncPhoto photo(String id, String name, String folderId) {
        final SyncPhoto p = new SyncPhoto();
        p.id = id;
        p.name = name;
        p.folderId = folderId;
        // Fixed values shared by every photo, so two peers differ only in what a test changes.
        p.timestamp = 1234567890L;
        p.width = 640;
        p.height = 480;
        p.assetHash = 77;
        return p;
    }

    private static SyncFolder folder(String id, String name, long timestamp, String... covers) {
        final SyncFolder f = new SyncFolder();
        f.id = id;
        f.name = name;
        f.timestamp = timestamp;
        f.coverPhotoIds = Arrays.asList(covers);
        f.type = AlbumType.ALBUM;
        f.creationDate = 42;
        return f;
    }

    private static String id(int i) {
        // Uses i for both halves of the UUID, so each small number gives a distinct, repeatable id
        // string.
        return new UUID(i, i).toString();
    }

    private static ClientSyncContext client(MapDatabase db) {
        final SyncContextBuilder builder = new SyncContextBuilder(VERSION);
        for (SyncFolder f : db.folders.values()) builder.addFolder(f);
        for (SyncPhoto p : db.photos.values()) builder.addMedia(p);
        return builder.buildClientContext();
    }

    private static ServerSyncContext server(MapDatabase db) {
        final IBF ibf = new IBF(VERSION.IBF_CONFIG, 4096);
        final StrataEstimator estimator = new StrataEstimator(VERSION.IBF_CONFIG);
        for (SyncObject<?> o : Iterables.concat(db.folders.values(), db.photos.values())) {
            // Every key of every object goes into both the IBF and the estimator, so the server
            // answers from the same set of keys the client compares against.
            for (SyncKey key : o.fromObject(VERSION)) {
                key.addTo(ibf);
                key.addTo(estimator);
            }
        }
        return new ServerSyncContext(VERSION, ibf, estimator);
    }

    @Test
    public void clientAndServerReconcileAndTheClientAppliesTheDifference() throws Exception {
        final MapDatabase serverDb = new MapDatabase();
        final MapDatabase clientDb = new MapDatabase();
        // The folder differs in name, timestamp and covers, so the client must replace it, not
        // just add photos to it.
        serverDb.add(folder(id(1), "Summer trip to the mountains and the lakes", 2, id(10), id(11)));
        clientDb.add(folder(id(1), "Summer", 1, id(10)));
        for (int i = 10; i < 40; i++) {
            serverDb.add(photo(id(i), "photo " + i, id(1)));
            clientDb.add(photo(id(i), "photo " + i, id(1)));
        }
        // The differences are photo 40 only on the server, photo 41 only on the client and photo
        // 12 renamed on the client, so the sync must add, delete and update.
        serverDb.add(photo(id(40), "a new photo with a name longer than one key", id(1)));
        clientDb.add(photo(id(41), "deleted on the server", null));
        clientDb.photos.get(id(12)).name = "renamed";

        final ClientSyncContext client = client(clientDb);
        final ServerSyncContext server = server(serverDb);
        while (!client.isProtocolDone()) {
            // Each round trip marshals both messages, so the wire format is exercised together
            // with the protocol.
            client.processMarshalledResponse(server.processMarshalledRequest(client.getNextMarshalledRequest()));
        }

        // applyDifference must report success, after which both databases must hold equal maps.
        assertTrue(client.applyDifference(clientDb));
        assertEquals(serverDb.folders, clientDb.folders);
        assertEquals(serverDb.photos, clientDb.photos);
    }

    @Test
    public void undecodableResponseLeadsToARequestTwiceAsLarge() throws Exception {
        final MapDatabase clientDb = new MapDatabase();
        for (int i = 0; i < 30; i++) {
            clientDb.add(photo(id(i), "photo " + i, null));
        }
        final ClientSyncContext client = client(clientDb);
        // A response carrying an 8-cell IBF against the client's 30 photos cannot be decoded by
        // the client.
        final byte[] response = SyncResponse.withIBF(new IBF(VERSION.IBF_CONFIG, 8)).marshal(VERSION);
        client.processMarshalledResponse(response);

        final SyncRequest retry = SyncRequest.unmarshal(VERSION, client.getNextMarshalledRequest());
        // The next request asks for twice the failed size: 8 becomes 16.
        assertEquals(16, retry.getEstimatedIBFSize(null));
    }

    @Test
    public void responseLargerThanTheLimitEndsTheSync() {
        final ClientSyncContext client = client(new MapDatabase());
        try {
            // An IBF of 8192 cells is over the client's limit, so processing throws and the
            // protocol is marked done instead of retried.
            client.processResponse(SyncResponse.withIBF(new IBF(VERSION.IBF_CONFIG, 8192)));
            fail();
        } catch (DifferenceTooLargeException expected) {
            assertTrue(client.isProtocolDone());
        }
    }

    @Test
    public void truncatedMessagesAreRejected() {
        final byte[] response = SyncResponse.withIBF(new IBF(VERSION.IBF_CONFIG, 8)).marshal(VERSION);
        // Two malformed inputs: a response one byte short, and a three-byte array.
        for (byte[] bytes : Arrays.asList(Arrays.copyOf(response, response.length - 1), new byte[] {1, 0, 0})) {
            try {
                // Length picks the parser: the three-byte array goes to SyncRequest and the
                // truncated response to SyncResponse, and both must throw DataIntegrityException.
                if (bytes.length == 3) SyncRequest.unmarshal(VERSION, bytes);
                else SyncResponse.unmarshal(VERSION, bytes);
                fail();
            } catch (DataIntegrityException expected) {
            }
        }
    }
}
