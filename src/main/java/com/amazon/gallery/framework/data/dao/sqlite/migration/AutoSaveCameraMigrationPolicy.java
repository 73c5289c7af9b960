/*
 * Adds the AUTO_SAVE property to a local-folder tag that carries the CAMERA property, then saves
 * that tag through the tag DAO.
 */
package com.amazon.gallery.framework.data.dao.sqlite.migration;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.util.List;

public class AutoSaveCameraMigrationPolicy implements MigrationPolicy {
    public static final String TAG = AutoSaveCameraMigrationPolicy.class.getName();

    private final TagDao tagDao;

    public AutoSaveCameraMigrationPolicy(TagDao tagDao) {
        this.tagDao = tagDao;
    }

    @Override
    public final void execute() {
        // apply the AUTO_SAVE property to the first local folder tag marked as camera roll
        List<Tag> cameraRollTags = tagDao.getTagsByProperty(TagType.LOCAL_FOLDER, TagProperty.CAMERA);

        // With no camera-roll folder tag this does nothing. With several, only the first one
        // returned gets AUTO_SAVE.
        if (!cameraRollTags.isEmpty()) {
            GLogger.i(TAG, "Found camera roll tag; applying auto save property");
            Tag tag = cameraRollTags.get(0);
            // The property is set only on the in-memory tag, so the save on the next line is what
            // stores it.
            tag.setProperty(TagProperty.AUTO_SAVE);
            tagDao.save(tag, true);
        }
    }
}
