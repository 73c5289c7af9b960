/*
 * ObjectID constants for four named containers, each created once and shared by every user of this
 * class.
 */
package com.amazon.gallery.framework.kindle.cms;

import com.amazon.gallery.framework.model.ObjectID;

public final class CMSContainerID {

    /**
     * Each ID repeats one value in both halves, all just above Long.MIN_VALUE.
     */
    public static final ObjectID ALL_PHOTOS_OBJECT_ID =  new ObjectID(Long.MIN_VALUE, Long.MIN_VALUE);
    public static final ObjectID CAMERA_ROLL_OBJECT_ID = new ObjectID(-9223372036854775806L, -9223372036854775806L);
    public static final ObjectID VIDEOS_OBJECT_ID = new ObjectID(-9223372036854775804L, -9223372036854775804L);
    public static final ObjectID FAVOURITE_OBJECT_ID = new ObjectID(-9223372036854775805L, -9223372036854775805L);
}
