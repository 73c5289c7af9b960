/*
 * On each draw, fetches the current layout, frames its drawables and view area in one box, and
 * scales that box into a corner of the given canvas. The paints are built once and reused.
 */
package com.amazon.photos.metrics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.layout.AbstractLayout;

import java.util.List;

/**
 * Draws a small map of the current layout in the top right corner of the plot: the outlines of
 * its drawables, and the part of it on screen.
 */
public class MiniLayoutView {

    /** The map's width as a share of the view's width. */
    private static final float WIDTH_SHARE = 0.2f;

    private final Paint drawablePaint = new Paint();
    private final Paint viewPaint = new Paint();

    public MiniLayoutView() {
        drawablePaint.setStyle(Paint.Style.STROKE);
        drawablePaint.setColor(Color.LTGRAY);
        viewPaint.setStyle(Paint.Style.STROKE);
        viewPaint.setColor(Color.YELLOW);
        viewPaint.setStrokeWidth(2.0f);
    }

    public void onDraw(final Canvas canvas, final int width, final int height) {
        final AbstractLayout<?, ?> layout = GlobalScope.getInstance().createStateManager().getLayout();
        if (layout == null) {
            return;
        }
        final List<? extends GLDrawable> drawables = layout.getDrawables();
        // Starting from the view area makes the box include the viewport even when no drawable
        // overlaps it.
        final RectF bounds = new RectF(layout.getViewArea());
        for (final GLDrawable drawable : drawables) {
            bounds.union(drawable.getRect());
        }
        if (bounds.isEmpty()) {
            return;
        }
        // The map may take a fifth of the width or the full height, whichever limits first. Width
        // 1000, a box of 5000 by 800 and height 600 give scale 0.04, a 200 by 32 map placed 10
        // pixels from the top right.
        final float scale = Math.min(width * WIDTH_SHARE / bounds.width(), height / bounds.height());
        canvas.save();
        canvas.translate(width - bounds.width() * scale - 10, 10);
        canvas.scale(scale, scale);
        canvas.translate(-bounds.left, -bounds.top);
        for (final GLDrawable drawable : drawables) {
            canvas.drawRect(drawable.getRect(), drawablePaint);
        }
        final RectF view = new RectF(layout.getViewArea());
        // The layout's translation moves the content, so the visible part in layout coordinates is
        // the view area moved the opposite way.
        view.offset(-layout.getTranslation().x, -layout.getTranslation().y);
        canvas.drawRect(view, viewPaint);
        canvas.restore();
    }
}
