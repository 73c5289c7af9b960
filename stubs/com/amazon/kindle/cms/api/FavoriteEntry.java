// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): an item among the user's
// favourites.
package com.amazon.kindle.cms.api;

import android.net.Uri;

public class FavoriteEntry {

    private final Uri libraryUri;
    private final String id;

    FavoriteEntry(Uri libraryUri, String id) {
        this.libraryUri = libraryUri;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The id of the favourite item in its library, the same as getId(). */
    public String getItemId() {
        return id;
    }

    public Uri getLibraryUri() {
        return libraryUri;
    }
}
