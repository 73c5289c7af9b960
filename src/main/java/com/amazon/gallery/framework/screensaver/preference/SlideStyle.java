/*
 * Lists the slide transition styles. Each constant pairs the string stored in preferences with
 * title and detail string resource ids used for display, and PANZOOM is the default.
 */
package com.amazon.gallery.framework.screensaver.preference;

import com.amazon.photos.R;

public enum SlideStyle {
    DISSOLVE("DISSOLVE", R.string.adrive_gallery_firetv_preference_slide_style_title_dissolve, R.string.adrive_gallery_firetv_preference_slide_style_detail_dissolve),
    PANZOOM("PANZOOM", R.string.adrive_gallery_firetv_preference_slide_style_title_pan_zoom, R.string.adrive_gallery_firetv_preference_slide_style_detail_pan_zoom),
    MOSAIC("MOSAIC", R.string.adrive_gallery_firetv_preference_slide_style_title_mosaic, R.string.adrive_gallery_firetv_preference_slide_style_detail_mosaic),
    EMPTY("EMPTY", R.string.adrive_gallery_firetv_preference_slide_style_title_empty, R.string.adrive_gallery_firetv_preference_slide_style_detail_empty),;

    private String style;

    public final int detailMessageId;

    public final int titleResourceId;

    /**
     * Arguments arrive as title then detail, while detailMessageId is assigned first. Keep that
     * order straight when adding a constant.
     */
    SlideStyle(final String style, final int titleResourceId, final int detailMessageId) {
        this.style = style;
        this.detailMessageId = detailMessageId;
        this.titleResourceId = titleResourceId;
    }

    public static SlideStyle getDefault() {
        return SlideStyle.PANZOOM;
    }

    /**
     * Returns the stored key rather than the enum name, though the two match for every constant
     * here. SlideshowSharedPreferences uses this value as the default for the style entry.
     */
    @Override
    public final String toString() {
        return style;
    }
}
