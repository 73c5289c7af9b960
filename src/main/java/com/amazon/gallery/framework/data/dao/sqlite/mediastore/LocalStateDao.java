package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

/**
 * The application bean for the device-side sync state. The media store sync keeps no state
 * between runs, so it holds nothing.
 */
public class LocalStateDao {
}
