/*
 * Checks that photos and folders round-trip through their key encodings. fromObject turns an
 * object into SyncKeys for a protocol version, and toObject rebuilds it from those keys and the
 * object's UUID. The tests cover a field that differs by version and the conflict raised when one
 * field is given two values.
 */
package com.amazon.onelens.serialization;

import static org.junit.Assert.assertEquals;

import com.amazon.adrive.setrec.SyncKey;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class SyncObjectEncodingTest {
    private static SyncPhoto decode(ProtocolVersion version, SyncPhoto photo) {
        final SyncPhoto decoded = new SyncPhoto();
        // The UUID is passed beside the keys, as toObject takes it as a separate argument.
        decoded.toObject(version, photo.fromObject(version), UUID.fromString(photo.id));
        return decoded;
    }

    @Test
    public void photosSurviveEncodingButTheAssetHashNeedsExactLengths() {
        final SyncPhoto photo = new SyncPhoto();
        photo.id = new UUID(1, 2).toString();
        photo.name = "a name that needs more than one key to hold it";
        photo.folderId = new UUID(3, 4).toString();
        photo.timestamp = 1000;
        photo.assetHash = 99;

        // V2 and V7 give back a photo equal to the original, long name included.
        assertEquals(photo, decode(ProtocolVersion.V2, photo));
        assertEquals(photo, decode(ProtocolVersion.V7, photo));
        final SyncPhoto v1 = decode(ProtocolVersion.V1, photo);
        assertEquals(photo.name, v1.name);
        assertEquals(photo.folderId, v1.folderId);
        // V1 keeps the name and folder but decodes the asset hash as 0.
        assertEquals(0, v1.assetHash);
    }

    @Test(expected = DataIntegrityException.class)
    public void twoValuesForOneFieldConflict() {
        final TripleEncoding encoding = ProtocolVersion.V7.TRIPLE_ENCODING;
        final UUID id = new UUID(5, 6);
        final Collection<SyncKey> keys = new ArrayList<>();
        SyncObjectEncoding.fromStringField(encoding, keys, id, SyncField.FOLDER_NAME, "old");
        // Two keys for FOLDER_NAME under the same id make toObject throw DataIntegrityException.
        SyncObjectEncoding.fromStringField(encoding, keys, id, SyncField.FOLDER_NAME, "new");
        new SyncFolder().toObject(ProtocolVersion.V7, keys, id);
    }
}
