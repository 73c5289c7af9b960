package com.amazon.gallery.framework.network.http.senna.sync;

import com.amazon.gallery.framework.network.NetworkExecutor;

/**
 * An operation that brings cloud content into the local database; its result is what changed.
 */
public interface SyncOperation<V> extends NetworkExecutor.NetworkOperation<V> {
}
