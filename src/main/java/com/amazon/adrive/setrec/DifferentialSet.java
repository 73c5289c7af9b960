package com.amazon.adrive.setrec;

/**
 * A set summary that keys can be added to and subtracted from, and that two peers can compare
 * to find the keys they differ by.
 *
 * @param <T> the implementing type
 */
public interface DifferentialSet<T extends DifferentialSet<T>> extends KeyReceiver {
}
