// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): a batch of changes to a
// library's items, applied when it is closed.
package com.amazon.kindle.cms.api;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Update {

    private final CMSServer server;
    private final Uri sourceUri;
    private final List<Runnable> changes = new ArrayList<>();
    private boolean closed;

    Update(CMSServer server, Uri sourceUri) {
        this.server = server;
        this.sourceUri = sourceUri;
    }

    public void updateItem(final PhotoAlbumItem item) throws CommunicationException {
        add(new Runnable() {
            @Override
            public void run() {
                server.putItem(sourceUri, PhotoAlbumItem.getLibraryUri(), item);
            }
        });
    }

    public void deleteItem(final String user, final Uri libraryUri, final String id) throws CommunicationException {
        add(new Runnable() {
            @Override
            public void run() {
                server.removeItem(libraryUri, id);
            }
        });
    }

    public void setSimilarities(final Uri libraryUri, final String id, final ItemSimilarities similarities)
            throws CommunicationException {
        add(new Runnable() {
            @Override
            public void run() {
                server.putSimilarities(libraryUri, id, similarities);
            }
        });
    }

    /** Applies the batch's changes. */
    public void close() throws CommunicationException {
        if (closed) {
            throw new CommunicationException("Update already closed");
        }
        closed = true;
        for (Runnable change : changes) {
            change.run();
        }
    }

    private void add(Runnable change) throws CommunicationException {
        if (closed) {
            throw new CommunicationException("Update already closed");
        }
        changes.add(change);
    }
}
