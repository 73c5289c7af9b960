/*
 * Builds local-folder tags: gets a new LOCAL_FOLDER tag from the tag DAO, fills in its id, label,
 * path and cover, and marks it CAMERA when the folder matches the camera directory, or, if none
 * was set, lies under the public DCIM directory.
 */
package com.amazon.gallery.framework.data.dao.sqlite.tag;

import android.os.Environment;

import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DefaultTagFactory implements TagFactory {
    /**
     * Null until setCameraDirPath is called; while it is null, camera detection falls back to the
     * DCIM prefix check.
     */
    private String cameraDirPath;
    protected final TagDao tagDao;

    public DefaultTagFactory(TagDao tagDao) {
        this.tagDao = tagDao;
    }

    public final void setCameraDirPath(String cameraDirPath) {
        this.cameraDirPath = cameraDirPath;
    }

    public Tag createLocalTag(ObjectID folderId, String folderName, File folderPath, MediaItem folderCover) {
        // The cast assumes the DAO returns its SQLite tag type, whose setters are used below.
        TagSqliteImpl tag = (TagSqliteImpl) this.tagDao.create(TagType.LOCAL_FOLDER);
        tag.setObjectId(folderId);
        tag.setLabel(folderName);
        Set<TagProperty> tagProperties = new HashSet<>();
        tagProperties.add(TagProperty.LOCAL);
        // A set camera path needs an exact match, so its subfolders are not camera folders;
        // without one, any path starting with the DCIM path, ignoring case, counts, e.g.
        // /storage/emulated/0/DCIM/Camera.
        if (this.cameraDirPath != null) {
            if (folderPath.getAbsolutePath().equals(this.cameraDirPath)) {
                tagProperties.add(TagProperty.CAMERA);
            }
        } else if (StringUtils.startsWithIgnoreCase(folderPath.getAbsolutePath(), Environment.getExternalStoragePublicDirectory("DCIM").toString())) {
            tagProperties.add(TagProperty.CAMERA);
        }
        tag.setProperties(tagProperties);
        // The cover must be non-null; its modified time becomes the tag's creation time.
        tag.setDateCreatedMs(folderCover.getDateModifiedMs());
        tag.setCoverId(folderCover.getObjectId());
        tag.setLocalPath(folderPath.getAbsolutePath());
        return tag;
    }
}
