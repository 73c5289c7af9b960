// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): the app's handler of the
// verbs the launcher sends about its items ("open", "notify:favorites_add", ...).
package com.amazon.kindle.cms.api;

import android.net.Uri;

public interface Callback {

    enum Result {
        Success, NotImplemented, Failure
    }

    Result execute(CMSServer server, Uri sourceUri, Uri libraryUri, String itemId, String verb);

    /** The service asks the app to publish its items of the source again. */
    void sync(CMSServer server, Uri sourceUri);
}
