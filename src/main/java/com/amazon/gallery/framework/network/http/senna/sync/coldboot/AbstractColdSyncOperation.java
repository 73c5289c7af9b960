/*
 * Base for syncs that read a complete paged cloud listing for one album. get obtains the paged
 * operation once and drives the before, onSuccess and after hooks around it. getUpdatedIds
 * supplies the return value on every path, including the early exit.
 */
package com.amazon.gallery.framework.network.http.senna.sync.coldboot;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.gallery.framework.network.http.senna.sync.SyncOperation;

import java.util.List;

import org.json.JSONObject;

/**
 * A sync that reads a whole cloud listing page by page: before() runs first, each page goes to
 * onSuccess, and after() runs once the last page has been handled. A page that fails for good
 * ends the sync without after(), and a listing with no page left to read runs neither.
 */
public abstract class AbstractColdSyncOperation implements SyncOperation<List<Persistable>> {
    protected final ObjectID albumId;
    protected final NetworkExecutor networkExecutor;
    protected final CoverIdWarehouse coverIdWarehouse;

    protected AbstractColdSyncOperation(ObjectID albumId, NetworkExecutor networkExecutor,
                                        CoverIdWarehouse coverIdWarehouse) {
        this.albumId = albumId;
        this.networkExecutor = networkExecutor;
        this.coverIdWarehouse = coverIdWarehouse;
    }

    protected abstract RestClient.PagedOperation<JSONObject> getPagedOperation() throws InvalidParameterException;

    public abstract void onSuccess(Object result);

    public abstract void before();

    public abstract void after();

    protected abstract List<Persistable> getUpdatedIds();

    @Override
    public List<Persistable> get() throws TerminalException {
        RestClient.PagedOperation<JSONObject> pagedOperation = getPagedOperation();
        if (!pagedOperation.hasMore()) {
            // A resumed listing that has already ended: nothing to read, nothing to clean up.
            return getUpdatedIds();
        }
        before();
        // hasMore is asked again after each page, so the paged operation decides when the listing
        // ends and must eventually report false for the loop to stop.
        while (pagedOperation.hasMore()) {
            // Any exception from a page leaves the loop before after runs and propagates from get;
            // pages already passed to onSuccess stay handled.
            onSuccess(NetworkExecutor.execute(pagedOperation));
        }
        after();
        // The result is read from the subclass after after has run, so it can include changes that
        // after made.
        return getUpdatedIds();
    }
}
