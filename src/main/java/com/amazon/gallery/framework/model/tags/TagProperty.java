/*
 * Each constant carries an optional Group and a clearsGroup flag. excludes and clearsGroup only
 * expose them; storing and clearing properties is left to the code that keeps a tag's properties.
 */
package com.amazon.gallery.framework.model.tags;

/**
 * A property of a tag. Properties of one group exclude each other: setting one clears the others
 * of its group, and the NO_ properties only clear their group.
 */
public enum TagProperty {
    /**
     * A null group puts a property in no group, so excludes returns false for it against every
     * property, itself included.
     */
    LOCAL(null, false),
    CLOUD(null, false),
    CAMERA(null, false),
    FREETIME(null, false),
    YOUR_CLOUD_DRIVE(null, false),
    AUTO_SAVE(Group.AUTO_SAVE, false),
    NO_AUTO_SAVE(Group.AUTO_SAVE, true),
    NEW_CONTENT(Group.NEW_CONTENT, false),
    NO_NEW_CONTENT(Group.NEW_CONTENT, true),
    NOT_UPLOADED(Group.UPLOAD_STATE, false),
    UPLOADING(Group.UPLOAD_STATE, false),
    UPLOADED(Group.UPLOAD_STATE, false),
    NO_UPLOAD_STATE(Group.UPLOAD_STATE, true);

    enum Group {
        AUTO_SAVE,
        NEW_CONTENT,
        UPLOAD_STATE
    }

    private final Group group;
    private final boolean clearsGroup;

    TagProperty(Group group, boolean clearsGroup) {
        this.group = group;
        this.clearsGroup = clearsGroup;
    }

    /**
     * True when this property and the other one belong to the same group.
     */
    public final boolean excludes(TagProperty other) {
        // For example, AUTO_SAVE.excludes(NO_AUTO_SAVE) and UPLOADING.excludes(UPLOADING) are
        // true, while AUTO_SAVE.excludes(UPLOADED) is false.
        return group != null && group == other.group;
    }

    /**
     * True for the NO_ properties, which are never stored.
     */
    public final boolean clearsGroup() {
        return clearsGroup;
    }
}
