// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): the items that the launcher
// shows as "more like this" beside an item.
package com.amazon.kindle.cms.api;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ItemSimilarities {

    private final List<String> ids = new ArrayList<>();

    public void addSimilarity(String id, String title, Uri uri) {
        ids.add(id);
    }
}
