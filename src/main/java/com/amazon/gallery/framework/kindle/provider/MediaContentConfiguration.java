/*
 * Holds an immutable description of a content query: a Uri, the columns to read, a selection with
 * its arguments, a sort order, a label and a view descriptor. The nested Builder gathers these
 * values. It collects selection text in a StringBuilder and arguments in a List. build() turns
 * these into a String and an array, then calls the private constructor, which rejects a null Uri.
 */
package com.amazon.gallery.framework.kindle.provider;

import android.net.Uri;

import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;

import java.util.List;

import org.apache.commons.lang3.Validate;

public final class MediaContentConfiguration {
    /**
     * Package-private, so other classes in this package read the Uri, selection and arguments
     * directly.
     */
    final Uri uri;
    final String selection;
    final String[] selectionArgs;
    private final String[] projection;
    private final SortOrder sortOrder;
    private final String label;
    private final ViewDescriptor viewDescriptor;

    private MediaContentConfiguration(Uri uri, String[] projection, String selection, String[] selectionArgs,
            SortOrder sortOrder, String label, ViewDescriptor viewDescriptor) {
        // Validate.notNull throws NullPointerException on null, so build() fails if withUri was
        // never called.
        this.uri = Validate.notNull(uri);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.projection = projection;
        this.label = label;
        this.viewDescriptor = viewDescriptor;
    }

    public final static class Builder {
        /**
         * Default columns the query reads unless the Builder's value is changed.
         */
        private String[] projection = new String[] {
            "_id",
            "object_id_low",
            "object_id_hi",
            "asset_hash",
            "caption",
            "date_created",
            "date_modified",
            "duration",
            "group_type",
            "height",
            "local_path",
            "width",
            "name",
            "local_path",
            "lat",
            "lon",
            "orientation",
            "type",
            "sync_state",
            "parent_media_id_hi",
            "parent_media_id_low",
            "potentially_orphaned",
            "time_stamp"
        };;

        /**
         * Both stay null until filled, so build() then passes a null selection and a null argument
         * array.
         */
        StringBuilder selection;
        List<String> selectionArgs;

        private ViewDescriptor viewDescriptor;
        private SortOrder sortOrder;
        private String label;
        private Uri uri;

        public final Builder withUri(Uri uri) {
            // Rejects null at this call instead of waiting for build().
            this.uri = Validate.notNull(uri);
            return this;
        }

        public final MediaContentConfiguration build() {
          // An unset selection or argument list stays null instead of becoming empty.
          String selectionString = selection != null ? selection.toString() : null;
          String[] selectionArgsArray = selectionArgs != null ? selectionArgs.toArray(new String[selectionArgs.size()]) : null;
          return new MediaContentConfiguration(uri, projection, selectionString, selectionArgsArray, sortOrder, label, viewDescriptor);
      }
    }
}
