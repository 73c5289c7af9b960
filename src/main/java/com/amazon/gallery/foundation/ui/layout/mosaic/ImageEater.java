/*
 * Describes a mosaic template as a tree of eaters. size counts the items the tree takes, and cells
 * adds one rectangle per item, depth first and in the order the children were given. A split
 * divides its area along one axis in proportion to its children's spans and puts padding only
 * between children. The transposed flag flips every split's axis for a vertically scrolling
 * mosaic.
 */
package com.amazon.gallery.foundation.ui.layout.mosaic;

import android.graphics.RectF;

import java.util.List;

/**
 * A template that divides an area of the mosaic into cells, one per item it takes. Templates are
 * trees: a fill eater is one cell, a split eater divides its area among its children in
 * proportion to their spans, and a root eater gives a whole column its shape.
 */
public abstract class ImageEater {

    /**
     * This eater's share of its parent split.
     */
    protected final int span;

    protected ImageEater(int span) {
        this.span = span;
    }

    /**
     * A column (a row when scrolling vertically) xSpan : ySpan in shape, divided by the eater.
     */
    public static RootImageEater rootEater(int xSpan, int ySpan, ImageEater eater) {
        return new RootImageEater(xSpan, ySpan, eater);
    }

    /**
     * The children's order is the order of their items and cells.
     */
    public static ImageEater splitEater(SplitDimension dimension, ImageEater... eaters) {
        return new SplitImageEater(dimension, eaters);
    }

    /**
     * One cell, taking the given share of its parent split.
     */
    public static ImageEater fillEater(int span) {
        return new FillImageEater(span);
    }

    /**
     * @return the number of items, that is cells, this eater takes
     */
    public abstract int size();

    /**
     * Adds this eater's cells, in item order, dividing the given area with padding between cells.
     *
     * @param transposed true for a vertically scrolling mosaic, which swaps the split dimensions
     */
    public abstract void cells(RectF area, float padding, boolean transposed, List<RectF> out);

    private static final class FillImageEater extends ImageEater {
        FillImageEater(int span) {
            super(span);
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public void cells(RectF area, float padding, boolean transposed, List<RectF> out) {
            // A copy, so later changes to the area do not move the cell.
            out.add(new RectF(area));
        }
    }

    private static final class SplitImageEater extends ImageEater {
        private final SplitDimension dimension;
        private final ImageEater[] children;

        SplitImageEater(SplitDimension dimension, ImageEater[] children) {
            // A split always takes share 1 when nested inside another split.
            super(1);
            this.dimension = dimension;
            this.children = children;
        }

        @Override
        public int size() {
            // Counts the fill cells at every depth below this split.
            int size = 0;
            for (ImageEater child : children) {
                size += child.size();
            }
            return size;
        }

        @Override
        public void cells(RectF area, float padding, boolean transposed, List<RectF> out) {
            // Without transposing, a VERTICAL split stacks its children top to bottom; transposing
            // swaps that for every split.
            boolean stacked = (dimension == SplitDimension.VERTICAL) != transposed;
            int totalSpan = 0;
            for (ImageEater child : children) {
                totalSpan += child.span;
            }
            // n children have n - 1 gaps: width 310 with padding 10 and spans 1 and 2 leaves
            // extent 300.
            float extent = (stacked ? area.height() : area.width()) - padding * (children.length - 1);
            float start = stacked ? area.top : area.left;
            for (ImageEater child : children) {
                // Continuing that example, the first child gets 100 and the second 200.
                float length = extent * child.span / totalSpan;
                RectF part = stacked
                        ? new RectF(area.left, start, area.right, start + length)
                        : new RectF(start, area.top, start + length, area.bottom);
                child.cells(part, padding, transposed, out);
                // The next child starts after this one plus one gap: in that example at left +
                // 110, ending at left + 310.
                start += length + padding;
            }
        }
    }
}
