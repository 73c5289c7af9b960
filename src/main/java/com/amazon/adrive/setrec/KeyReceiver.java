/*
 * Callback interface that feeds keys, as byte arrays, into a set summary.
 */
package com.amazon.adrive.setrec;

/**
 * Receives keys one at a time, each with a direction: added to or subtracted from a set.
 */
public interface KeyReceiver {
    void addKey(byte[] key);

    void subtractKey(byte[] key);
}
