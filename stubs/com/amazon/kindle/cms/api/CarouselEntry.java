// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): an item on the launcher's
// carousel.
package com.amazon.kindle.cms.api;

import android.net.Uri;

public class CarouselEntry {

    private final Uri libraryUri;
    private final String id;

    CarouselEntry(Uri libraryUri, String id) {
        this.libraryUri = libraryUri;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Uri getLibraryUri() {
        return libraryUri;
    }
}
