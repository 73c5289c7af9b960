/*
 * A single step of data migration, run through execute.
 */
package com.amazon.gallery.framework.data.dao.sqlite.migration;

public interface MigrationPolicy {
    public void execute();
}
