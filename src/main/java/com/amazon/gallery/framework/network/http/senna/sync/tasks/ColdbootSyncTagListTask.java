/*
 * Fetches the tags of one album type from the server during cold boot and hands them to a
 * ColdSyncTagsOperation run on the network executor. The factory creates one instance each for
 * ALBUM, FOLDER and SOURCE, and all of them report the same TAG_LIST key. A TerminalException is
 * logged and not rethrown, so execute returns normally.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.operations.GetAlbumsOperation;
import com.amazon.gallery.framework.network.http.senna.sync.coldboot.ColdSyncTagsOperation;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncKey;
import com.amazon.gallery.framework.network.http.senna.sync.manager.SyncType;

import org.json.JSONObject;

public class ColdbootSyncTagListTask extends SyncTask {
    private static final String TAG = ColdbootSyncTagListTask.class.getName();
    private final GetAlbumsOperation.AlbumType albumType;

    public ColdbootSyncTagListTask(GetAlbumsOperation.AlbumType albumType, SyncTaskFactory factory, SyncType syncType) {
        super(factory, syncType);
        this.albumType = albumType;
        this.syncType = syncType;
    }

    @Override
    public final SyncKey getKey() {
        return SyncKey.TAG_LIST;
    }

    @Override
    protected final void execute() throws InterruptedException {
        try {

            // The anonymous subclass swaps in a paged request filtered by this task's albumType;
            // all other tag processing is left to the operation itself.
            final ColdSyncTagsOperation syncTagsRunnable = new ColdSyncTagsOperation(ctx.networkExecutor, ctx.restClient, ctx.mediaItemDao, ctx.tagDao,
                    ctx.coverIdWarehouse) {
                @Override
                protected RestClient.PagedOperation<JSONObject> getPagedOperation() throws InvalidParameterException {
                    return restClient.getTagByTypeOperation(ColdbootSyncTagListTask.this.albumType);
                }
            };

            ctx.networkExecutor.execute(syncTagsRunnable);
        } catch (TerminalException e) {
            GLogger.wxf(TAG, e, "ExecutionException while SyncTagsRunnable#run()");
        }
    }

    @Override
    public String toString() {
        // Appends the type so that instances can be told apart, e.g. a suffix of "(FOLDER)".
        return super.toString() + "(" + albumType + ")";
    }
}
