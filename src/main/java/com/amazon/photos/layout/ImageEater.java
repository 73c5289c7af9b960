/*
 * Builds trees of rectangle-filling templates for placing photo postcards. Each template is a
 * RootImageEater given two integers and a tree of eaters. The tree's inner nodes are
 * SplitImageEater instances that divide along a SplitDimension, and its leaves are
 * FillRectImageEater instances with a scale. Subclasses implement addPostcards to put photos into
 * the client area. Which templates getEaters returns depends on a display width read once, when
 * the class loads.
 */
package com.amazon.photos.layout;

import android.content.res.Resources;
import android.graphics.RectF;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.R;
import com.amazon.photos.display.gl.GLPhoto;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Class to pull out available drawing rectangles.
 * 
 * 
 */
public abstract class ImageEater {
    /**
     * Size of margins between postcards in pixels
     */
    protected static final int PADDING;

    static {
        Resources r = GlobalScope.getInstance().createContext().getResources();
        // Read from the same string resource as GridPhotoLayout's PADDING, so both use the same
        // raw pixel value.
        PADDING = Integer.valueOf(r.getString(R.string.GRID_PHOTOS_PADDING));
    }

    protected static final float DISPLAY_WIDTH;

    static {
        Resources r = GlobalScope.getInstance().createContext().getResources();
        // Captured once at class load and never refreshed, so later changes in display width do
        // not change which templates getEaters builds.
        DISPLAY_WIDTH = r.getDisplayMetrics().widthPixels;
    }

    /**
     * Build and return an array of all the possible ImageEaters.
     */
    @Nonnull
    public static RootImageEater[] getEaters() {

        // Each call builds new eater objects, so callers do not share instances, and the returned
        // array keeps the order in which templates are added.
        ArrayList<RootImageEater> eaters = new ArrayList<RootImageEater>();

        RootImageEater eater = rootEater(1, 1, fillEater());
        eaters.add(eater);

        eater = rootEater(17, 36, splitEater(SplitDimension.VERTICAL, fillEater(2), fillEater()));
        eaters.add(eater);

        eater = rootEater(17, 36, splitEater(SplitDimension.VERTICAL, fillEater(), fillEater(2)));
        eaters.add(eater);

        eater = rootEater(1, 3, splitEater(SplitDimension.VERTICAL, fillEater(), fillEater()));
        eaters.add(eater);

        eater = rootEater(3, 4, splitEater(SplitDimension.VERTICAL, fillEater(), fillEater()));
        eaters.add(eater);

        eater = rootEater(1, 2, splitEater(SplitDimension.VERTICAL, fillEater(), fillEater(), fillEater()));
        eaters.add(eater);

        // Six templates are always included, and this width test adds four more from one of two
        // sets, ten in all. Displays at least 1600 pixels wide get templates with three vertical
        // slots; narrower ones get templates pairing a scale-2 leaf with a horizontally split
        // pair.
        if (DISPLAY_WIDTH >= 1600) {
            eater = rootEater(17, 48, splitEater(SplitDimension.VERTICAL, fillEater(), fillEater(), fillEater(2)));
            eaters.add(eater);

            eater = rootEater(17, 48, splitEater(SplitDimension.VERTICAL, fillEater(2), fillEater(), fillEater()));
            eaters.add(eater);

            eater = rootEater(17, 24,
                    splitEater(SplitDimension.VERTICAL, fillEater(), splitEater(SplitDimension.HORIZONTAL, fillEater(), fillEater())));
            eaters.add(eater);

            eater = rootEater(17, 24,
                    splitEater(SplitDimension.VERTICAL, splitEater(SplitDimension.HORIZONTAL, fillEater(), fillEater()), fillEater()));
            eaters.add(eater);

        }
        else {
            eater = rootEater(4, 9,
                    splitEater(SplitDimension.VERTICAL, fillEater(2), splitEater(SplitDimension.HORIZONTAL, fillEater(), fillEater())));
            eaters.add(eater);

            eater = rootEater(4, 9,
                    splitEater(SplitDimension.VERTICAL, splitEater(SplitDimension.HORIZONTAL, fillEater(), fillEater()), fillEater(2)));
            eaters.add(eater);

            eater = rootEater(1, 1,
                    splitEater(SplitDimension.VERTICAL, fillEater(2), splitEater(SplitDimension.HORIZONTAL, fillEater(), fillEater())));
            eaters.add(eater);

            eater = rootEater(1, 1,
                    splitEater(SplitDimension.VERTICAL, splitEater(SplitDimension.HORIZONTAL, fillEater(), fillEater()), fillEater(2)));
            eaters.add(eater);

        }

        RootImageEater[] eaterAry = new RootImageEater[eaters.size()];
        eaters.toArray(eaterAry);
        return eaterAry;
    }

    private static RootImageEater rootEater(final int xSpan, final int ySpan, final ImageEater eater) {
        return new RootImageEater(xSpan, ySpan, eater);
    }

    private static SplitImageEater splitEater(final SplitDimension axis, final ImageEater... eaters) {
        return new SplitImageEater(axis, eaters);
    }

    private static FillRectImageEater fillEater() {
        return fillEater(1);
    }

    private static FillRectImageEater fillEater(final int scale) {
        return new FillRectImageEater(scale);
    }

    protected final int numSpanned;
    protected final SplitDimension dimension;
    protected final ImageEater[] children;

    /**
     * Holds the dimension the {@link ImageEater}s split along. If the type is {@link #HORIZONTAL}
     * then this ImageEater will split horizontally.
     * 
     * 
     */
    public enum SplitDimension {
        HORIZONTAL, VERTICAL, NONE
    }

    public ImageEater(final int numSpanned, final SplitDimension splitDimension, final ImageEater... children) {
        this.numSpanned = numSpanned;
        this.dimension = splitDimension;
        // The varargs array is stored as is, without a copy; the helper methods here pass a fresh
        // array on each call.
        this.children = children;
    }

    public abstract int addPostcards(final List<GLPhoto> drawn, final RectF clientArea, final int clientAreaTopOffset,
            final float thumbSize, final float slideY);
}
