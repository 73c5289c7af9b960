/*
 * Builds text textures for timeline divider drawables: a full month name, a large year, and a
 * small year. The constructor reads the poker heights from string resources and sets them on
 * PokerDrawable. Callers must fill the public size, padding, typeface and dimension fields before
 * calling the set methods, since those values are read when a TextResource is built. Each set
 * method configures a drawable only if it has no texture resource yet, then requests its texture,
 * with one shared TextTextureSource for all drawables.
 */
package com.amazon.gallery.framework.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.amazon.gallery.foundation.gfx.drawable.SourcedDrawable;
import com.amazon.gallery.foundation.gfx.texture.TextResource;
import com.amazon.gallery.foundation.gfx.texture.TextTextureSource;
import com.amazon.gallery.framework.gallery.utils.TimelineMonthResources;
import com.amazon.photos.R;

/**
 * Class for creating textures for the timeline dividers
 */
public final class DividerTextureFactory {
    private final Context context;
    /**
     * Read only when a drawable is first configured; later changes do not affect drawables that
     * already have a resource.
     */
    public int smallYearSize;
    public int smallYearPadding;
     public int monthSize;
    public int smallYearXOffset;
     public int smallYearYOffset;
     public Typeface thinTypeface;
     public Typeface boldTypeface;
     public int largeYearSize;
     public int textPadding;
     private TextTextureSource textureSource;
    public int textDimentionX;
    public int textDimentionY;

    public DividerTextureFactory(Context context) {
        this.context = context;
        java.lang.String poker_small_dimension = this.context.getResources().getString(R.string.poker_small_height);
        java.lang.String poker_large_dimension = this.context.getResources().getString(R.string.poker_large_height);
        // Parsed as floats; a non-numeric resource string throws NumberFormatException, and the
        // values are static, so they apply to every PokerDrawable.
        PokerDrawable.setDimensions(java.lang.Float.parseFloat(poker_small_dimension), java.lang.Float.parseFloat(poker_large_dimension));

        this.textureSource = new TextTextureSource();
    }

    public final void setMonthTexture(int month, SourcedDrawable drawable) {
        // A drawable is configured once; later calls only request its texture again.
        if (drawable.getTextureResource() == null) {
            drawable.setDimensions(this.textDimentionX, this.textDimentionY);
            TextResource textResource =
                    new TextResource(this.context.getResources().getString(TimelineMonthResources.MONTHS_FULL[month]));
            textResource.setFontColor();
            textResource.setFontSize(this.monthSize);
            textResource.setTextAllignment(TextResource.TextAllignment.BOTTOMLEFT);
            textResource.setTypeFace(this.thinTypeface);
            textResource.setPadding(new Rect(this.textPadding, this.textPadding, this.textPadding, this.textPadding));
            drawable.setTextureSources(this.textureSource, textResource);
            // Fake bold is set after the resource is attached but before the texture is requested.
            textResource.setFakeBoldText();
        }
        drawable.requestForTexture();
    }

    public final void setLargeYearTexture(int year, SourcedDrawable drawable) {
        java.lang.String yearString;
        int yearSize;

        if (drawable.getTextureResource() == null) {
            yearSize = this.largeYearSize;
            // Integer.MIN_VALUE marks an unknown year; the no-date string is shown at the month
            // font size instead of the large year size.
            if (year == 0x80000000) { // unknown year
                yearString = this.context.getResources().getString(R.string.adrive_gallery_common_timeline_no_date);
                yearSize = this.monthSize;
            } else {
                yearString = java.lang.Integer.toString(year);
            }

            drawable.setDimensions(this.textDimentionX, this.textDimentionY);
            TextResource textResource = new TextResource(yearString);
            textResource.setFontColor();
            textResource.setFontSize(yearSize);
            textResource.setTextAllignment(TextResource.TextAllignment.BOTTOMLEFT);
            // Years use the bold typeface, while month names use the thin one.
            textResource.setTypeFace(this.boldTypeface);
            textResource.setPadding(new Rect(this.textPadding, this.textPadding, this.textPadding, this.textPadding));
            drawable.setTextureSources(this.textureSource, textResource);
        }
        drawable.requestForTexture();
    }

    public final void setSmallYearTexture(int year, SourcedDrawable smallYearDrawable) {
        if (smallYearDrawable.getTextureResource() == null) {
            smallYearDrawable.setDimensions(this.textDimentionX, this.textDimentionY);
            // Unlike the large year, there is no unknown-year case here; the number is always
            // printed.
            TextResource smallYearTextResource = new TextResource(Integer.toString(year));
            smallYearTextResource.setFontColor();
            smallYearTextResource.setFontSize(this.smallYearSize);
            smallYearTextResource.setTextAllignment(TextResource.TextAllignment.BOTTOMLEFT);
            smallYearTextResource.setTypeFace(this.boldTypeface);
            // Uses smallYearPadding rather than the shared textPadding.
            smallYearTextResource.setPadding(new Rect(this.smallYearPadding, this.smallYearPadding, this.smallYearPadding, this.smallYearPadding));
            smallYearDrawable.setTextureSources(this.textureSource, smallYearTextResource);
        }
        // Requested every time, whether or not the drawable was just configured.
        smallYearDrawable.requestForTexture();
    }
}
