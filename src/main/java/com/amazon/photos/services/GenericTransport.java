/*
 * Callers open it to get a PhotoService.Iface to call through, then close it to release the
 * connection.
 */
package com.amazon.photos.services;

import org.apache.thrift.TException;

/**
 * A connection to the photo service: open gives the client to call it through.
 */
public interface GenericTransport {
    PhotoService.Iface open() throws TException;

    void close();
}
