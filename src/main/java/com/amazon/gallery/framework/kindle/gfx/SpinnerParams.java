/*
 * A mutable holder with public fields and no defaults: every id starts at 0 and the texture name
 * at null until the caller assigns them.
 */
package com.amazon.gallery.framework.kindle.gfx;

/**
 * The resources of one GL spinner: its two images, its size and margins, and its text's layout
 * and texture name.
 */
public final class SpinnerParams {
    public int INNER_ASSET_RESID;
    public int OUTER_ASSET_RESID;
    public int SPINNER_DIMENSION_RESID;
    public int SPINNER_MARGIN_LEFT_RESID;
    public int SPINNER_MARGIN_BOTTOM_RESID;
    public int SPINNER_MARGIN_RIGHT_RESID;
    public String TEXT_TEXTURE_NAME;
    public int TEXT_LAYOUT_ID;
}
