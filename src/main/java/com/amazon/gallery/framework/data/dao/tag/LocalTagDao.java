package com.amazon.gallery.framework.data.dao.tag;

/**
 * The tag store as the device's own content providers see it.
 */
public interface LocalTagDao extends TagDao {
}
