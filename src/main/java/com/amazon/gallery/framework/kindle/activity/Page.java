/*
 * Describes the destinations of a navigation panel as serializable values, each pairing a Type
 * with the click metric to log when it is chosen. Plain pages are the shared constants, while
 * Collection adds a TagType and Source adds a Tag. Both subclasses tighten equals and hashCode, so
 * pages of the same Type are told apart by that extra field.
 */
package com.amazon.gallery.framework.kindle.activity;

import com.amazon.gallery.framework.kindle.metrics.UIClickMetrics;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;

import java.io.Serializable;

public class Page implements Serializable {
    public static final Page ALL = new Page(Type.ALL, UIClickMetrics.MetricsEvent.LeftPanelAllPhotos);
    public static final Page VIDEO = new Page(Type.VIDEO, UIClickMetrics.MetricsEvent.ViewInfoMediaItem);
    public static final Page ALBUMS = new Collection(UIClickMetrics.MetricsEvent.LeftPanelAlbums, TagType.ALBUM);
    public static final Page CAMERA_ROLL = new Page(Type.CAMERA_ROLL, UIClickMetrics.MetricsEvent.LeftPanelCameraRoll);
    public static final Page DEVICE = new Collection(UIClickMetrics.MetricsEvent.LeftPanelLocal, TagType.LOCAL_FOLDER);
    public static final Page CLOUD_DRIVE_FILES = new Collection(UIClickMetrics.MetricsEvent.LeftPanelFolders, TagType.FOLDER);
    public static final Page ADD_PHOTO = new Page(Type.ADD_PHOTO, UIClickMetrics.MetricsEvent.LeftPanelAddPhotos);
    public static final Page SETTINGS = new Page(Type.SETTINGS, UIClickMetrics.MetricsEvent.LeftPanelSettings);
    public static final Page HELP = new Page(Type.HELP, UIClickMetrics.MetricsEvent.LeftPanelHelp);
    public static final Page DEBUG = new Page(Type.DEBUG, UIClickMetrics.MetricsEvent.LeftPanelDebug);

    private final Page.Type type;
    private UIClickMetrics.MetricsEvent metric;

    public Page(Page.Type type, UIClickMetrics.MetricsEvent metric) {
        this.type = type;
        this.metric = metric;
    }

    public final Page.Type getType() {
        return type;
    }

    public final UIClickMetrics.MetricsEvent getMetric() {
        return metric;
    }

    /**
     * Equality uses only the type and requires exactly the same class, so a plain Page never
     * equals a Collection or Source, even one with the same Type; hashCode hashes the type alone
     * to match.
     */
    public boolean equals(Object o) {
        boolean result = true;

        if (this != o) {
            if (o != null && this.getClass() == o.getClass()) {
                Page page = (Page) o;
                if (this.type != page.type) {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    public int hashCode() {
        return this.type.hashCode();
    }

    /**
     * Every Collection has Type.COLLECTION, so the constants ALBUMS, DEVICE and CLOUD_DRIVE_FILES
     * differ only by their TagType.
     */
    public static final class Collection extends Page {
        private final TagType tagType;

        public Collection(UIClickMetrics.MetricsEvent metric, TagType tagType) {
            super(Type.COLLECTION, metric);
            this.tagType = tagType;
        }

        public final TagType getTagType() {
            return this.tagType;
        }

        /**
         * super.equals already checks the class and the Type; tagType is then compared by
         * reference with !=.
         */
        public final boolean equals(Object o) {
            boolean result = true;

            if (this != o) {
                if (o != null && this.getClass() == o.getClass()) {
                    if (!super.equals(o)) {
                        result = false;
                    } else {
                        Page.Collection collection = (Page.Collection) o;
                        if (this.tagType != collection.tagType) {
                            result = false;
                        }
                    }
                } else {
                    result = false;
                }
            }

            return result;
        }

        /**
         * Combines the type's hash with the tag type's, for example 31 * COLLECTION.hashCode() +
         * ALBUM.hashCode(); a null tagType contributes 0.
         */
        public final int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (this.tagType != null ? this.tagType.hashCode() : 0);
            return result;
        }
    }

    public static final class Source extends Page {
        private final Tag tag;

        public Source(Tag tag) {
            super(Type.SOURCES, UIClickMetrics.MetricsEvent.LeftPanelSources);
            this.tag = tag;
        }

        public final Tag getTag() {
            return this.tag;
        }

        /**
         * Two Sources are equal only when both tags are non-null and share an object id, so a
         * Source with a null tag equals only itself.
         */
        public final boolean equals(Object o) {
            boolean result = false;

            if (this == o) {
                result = true;
            } else if (o != null && this.getClass() == o.getClass()) {
                if (super.equals(o)) {
                    Page.Source source = (Page.Source) o;
                    if (this.tag != null && source.tag != null) {
                        result = this.tag.getObjectId().equals(source.tag.getObjectId());
                    }
                }
            }

            return result;
        }

        public final int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (this.tag != null ? this.tag.hashCode() : 0);
            return result;
        }
    }

    /**
     * The Collection and Source constructors always pass COLLECTION and SOURCES; every other value
     * is given directly to the Page constructor.
     */
    public enum Type {
        NONE,
        ALL,
        VIDEO,
        COLLECTION,
        CAMERA_ROLL,
        SOURCES,
        ADD_PHOTO,
        SETTINGS,
        HELP,
        DEBUG;
    }
}
