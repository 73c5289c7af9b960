/*
 * Callback with one method, handed the change list that describes the albums a database change
 * affected.
 */
package com.amazon.photos.metadata;

import com.amazon.photos.service.sync.ChangeList;

/**
 * Told which albums a change to a {@link MetadataDB} touched.
 */
public interface DatabaseObserver {

    void onAlbumsChange(ChangeList changeList);
}
