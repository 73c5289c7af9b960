/*
 * Contract for building local-folder tags, plus a camera directory setting that decides which
 * folders get flagged as camera folders.
 */
package com.amazon.gallery.framework.data.dao.sqlite.tag;

import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;

import java.io.File;

public interface TagFactory {
    Tag createLocalTag(ObjectID folderId, String folderName, File folderPath, MediaItem folderCover);

    void setCameraDirPath(String cameraDirPath);
}
