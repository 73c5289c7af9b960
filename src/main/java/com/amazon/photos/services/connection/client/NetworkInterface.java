/*
 * A single query for whether the device currently has a network.
 */
package com.amazon.photos.services.connection.client;

/**
 * Tells the connection manager whether the device has a network, so a failed command is retried
 * only then.
 */
public interface NetworkInterface {
    boolean isConnected();
}
