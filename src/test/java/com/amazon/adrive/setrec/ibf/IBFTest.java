/*
 * Tests IBF set differencing. Filters are filled from overlapping ranges of keys, folded to a
 * smaller size and subtracted, and the decoded keys must equal what each side alone holds. A
 * difference too large for a small filter must fail to decode. The helpers build deterministic
 * 40-byte keys and the matching SyncKey sets.
 */
package com.amazon.adrive.setrec.ibf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazon.adrive.setrec.SyncKey;
import com.amazon.onelens.serialization.ProtocolVersion;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class IBFTest {
    private static byte[] key(final int i) {
        final byte[] key = new byte[40];
        // i goes in bytes 0 to 3 and i * 7919 as a long in bytes 31 to 38, so each i gives a
        // different key; i = 2 gives 2 and 15838.
        ByteBuffer.wrap(key).putInt(i).putLong(31, i * 7919L);
        return key;
    }

    private static Set<SyncKey> keys(final int from, final int to) {
        final Set<SyncKey> keys = new HashSet<>();
        for (int i = from; i < to; i++) {
            keys.add(SyncKey.fromData(key(i)));
        }
        return keys;
    }

    private static IBF filled(final IBFConfig config, final int size, final int from, final int to) {
        final IBF ibf = new IBF(config, size);
        for (int i = from; i < to; i++) {
            ibf.addKey(key(i));
        }
        return ibf;
    }

    @Test
    public void foldedSetsDecodeToTheirDifferenceBothWays() {
        for (final ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.V1, ProtocolVersion.V4}) {
            // a holds keys 0 to 299 and b keys 5 to 302, so only a has 0 to 4 and only b has 300
            // to 302; both shrink from 4096 cells to 64 before the subtraction.
            final IBF a = filled(version.IBF_CONFIG, 4096, 0, 300).foldToSize(64);
            final IBF b = filled(version.IBF_CONFIG, 4096, 5, 303).foldToSize(64);

            // Keys only in the receiver decode as added and keys only in the argument as removed;
            // the swapped call below swaps the two lists.
            final IBF.Difference aMinusB = a.difference(b).unravelToKeys();
            assertEquals(keys(0, 5), new HashSet<>(aMinusB.keysAdded));
            assertEquals(keys(300, 303), new HashSet<>(aMinusB.keysRemoved));

            final IBF.Difference bMinusA = b.difference(a).unravelToKeys();
            assertEquals(keys(300, 303), new HashSet<>(bMinusA.keysAdded));
            assertEquals(keys(0, 5), new HashSet<>(bMinusA.keysRemoved));
        }
    }

    @Test
    public void differenceTooLargeForTheFilterFailsToDecode() {
        final IBFConfig config = ProtocolVersion.V4.IBF_CONFIG;
        // 60 keys against 10 leaves 50 differing keys in 16 cells, more than the test expects the
        // filter to decode.
        final IBF diff = filled(config, 16, 0, 60).difference(filled(config, 16, 0, 10));
        diff.unravelToKeys();
        // The check relies on decoding leaving undecodable cells behind in diff.
        assertFalse(diff.isEmpty());
    }
}
