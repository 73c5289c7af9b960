/*
 * Draws a timeline divider: a colored unit quad plus a poker drawable and any number of sub-image
 * drawables placed relative to it. Position, scale, alpha, brightness, visibility, onVisible and
 * destroy calls on the divider are passed on to the children. Sub-image positions are recomputed
 * from the divider's left edge and one vertical edge plus each entry's offset whenever setPos,
 * setScale or translate runs. Focus is kept as a set of focus types, and each change invalidates
 * the overlay drawable. draw paints the quad, then the poker if it fits in the viewport, then
 * sub-images whose textures are loaded, and the overlay last.
 */
package com.amazon.gallery.framework.gallery;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.DefaultMeshSource;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.GfxUtils;
import com.amazon.gallery.foundation.gfx.QuadMesh;
import com.amazon.gallery.foundation.gfx.drawable.AbstractCompositeDrawable;
import com.amazon.gallery.foundation.gfx.drawable.ImageDrawable;
import com.amazon.gallery.foundation.gfx.drawable.SourcedDrawable;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.utils.log.GTrace;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class DividerDrawable extends AbstractCompositeDrawable implements LayoutItem {
    /**
     * RGBA components in the 0 to 1 range.
     */
    private static final float[] DEFAULT_BACKGROUND_COLOR = {.261718f, .60156f, .8085f, 1f};
    private static final float[] DEFAULT_SELECTED_COLOR = {.9137255f, .67058825f, 0f, 1f};
    /**
     * Kept at the same position and scale as the divider, and colored and faded with it.
     */
    private final PokerDrawable pokerDrawable;
    protected final QuadMesh quadMesh;
    /**
     * The mesh's own color buffer, so writing it recolors the quad.
     */
    protected FloatBuffer backgroundBuffer;
    protected boolean hasPoker;
    protected float[] selectedColor;
    private EnumSet<FocusType> focusList;
    /**
     * Drawn and positioned in insertion order; offsets are relative to the divider's left edge and
     * its pos[1] + half-height edge.
     */
    protected final List<SubImageEntry> subImages;
    private String description;
    protected float[] backgroundColor;
    private OverlayFactory overlayFactory;

    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    public float[] getSelectedColor() {
        return selectedColor;
    }

    public DividerDrawable() {
        pokerDrawable = new PokerDrawable();
        description = "";
        focusList = EnumSet.noneOf(FocusType.class);

        DefaultMeshSource.getInstance();
        mesh = DefaultMeshSource.getMesh("Quad");
        quadMesh = (QuadMesh)mesh;
        // A 1x1 quad makes scale equal to on-screen size, which setRect and getRect both depend
        // on.
        quadMesh.setDimensions(1f, 1f);
        selectedColor = DEFAULT_SELECTED_COLOR;
        backgroundBuffer = mesh.getColorBuffer();
        subImages = new ArrayList<SubImageEntry>();
        hasPoker = true;
        backgroundColor = DEFAULT_BACKGROUND_COLOR;
        // backgroundBuffer and pokerDrawable must already be set, because colorizeBackground
        // writes to both.
        colorizeBackground(backgroundColor);

        // While the texture is still the empty placeholder, a callback switches it to the plain
        // texture once textures load.
        if (textureName == GfxUtils.getEmptyTexture().getTextureName()) {
            GfxUtils.registerTextureLoadCallback(new Runnable() {
                @Override
                public void run() {
                    textureName = GfxUtils.getPlainTextureName();
                }
            });
        }
    }

    public void setDescription(String desc) {
        description = desc;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Highlighting has no effect on dividers.
     */
    @Override
    public void setHighlight(boolean highlight) {
    }

    /**
     * Example: rect (10,20)-(110,60) gives center (60,40) and scale (100,40,1); z is fixed at
     * 0.016 and the poker copies the result.
     */
    @Override
    public void setRect(RectF rect) {
        float centerX = rect.left + rect.width() / 2.0f;
        float centerY = rect.top + rect.height() / 2.0f;
        setPos(centerX, centerY, 0.016f);
        setScale(rect.width() / quadMesh.getWidth(), rect.height() / quadMesh.getHeight(), 1.0f);
        pokerDrawable.setPos(pos[0], pos[1], pos[2]);
        pokerDrawable.setScale(scale[0], scale[1], scale[2]);
        invalidateOverlayDrawable();
    }

    @Override
    public void getRect(RectF rectF) {
        // Half extents, since scale is the full size of the unit quad; scale (100,40) at (60,40)
        // gives back (10,20)-(110,60).
        float width = scale[0] / 2.0f;
        float height = scale[1] / 2.0f;
        rectF.set(pos[0] - width, pos[1] - height, pos[0] + width, pos[1] + height);
    }

    /**
     * Writes pos directly rather than through setPos, so z is unchanged; sub-images are then
     * repositioned, and the translated flag is set.
     */
    @Override
    public void translate(float x, float y) {
        pos[0] = pos[0] + x;
        pos[1] = pos[1] + y;
        pokerDrawable.translate(x, y);
        adjustSubImagePos();
        translated = true;
    }

    /**
     * Dividers have no content size; callers must not ask for one.
     */
    @Override
    public int getContentWidth() {
        throw new UnsupportedOperationException("Divider drawables have no content dimentions");
    }

    @Override
    public int getContentHeight() {
        throw new UnsupportedOperationException("Divider drawables have no content dimentions");
    }

    /**
     * Only sub-images take the preload flag; the overlay is requested either way.
     */
    @Override
    public void loadTexture(LoadReason loadReason) {
        boolean isForPreload = loadReason == LoadReason.FOR_PRELOAD;
        for (SubImageEntry subImageEntry : subImages) {
            subImageEntry.drawable.requestForTexture(isForPreload);
        }
        overlayDrawable.requestForTexture();
    }

    /**
     * A plain focus change is recorded as NAVIGATION focus.
     */
    @Override
    public void setFocus(boolean hasFocus) {
        setFocus(hasFocus, FocusType.NAVIGATION.type());
    }

    @Override
    public void setTextureBrightness(float percentage) {
        pokerDrawable.setTextureBrightness(percentage);
        for (SubImageEntry subImageEntry : subImages) {
            subImageEntry.drawable.setTextureBrightness(percentage);
        }
        super.setTextureBrightness(percentage);
    }

    @Override
    public boolean hasAlpha() {
        // Always reports alpha, so it is treated as possibly translucent.
        return true;
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        pokerDrawable.setAlpha(alpha);

        for (SubImageEntry entry : subImages) {
            entry.drawable.setAlpha(alpha);
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();

        for (SubImageEntry subImageEntry : subImages) {
            subImageEntry.drawable.onVisible();
        }
    }

    @Override
    public void draw(GfxRenderer gfxRenderer) {
        super.draw(gfxRenderer);
        // super.draw runs even when invisible; only the poker, sub-images and overlay are skipped.
        if (!visible) {
            return;
        }

        // The poker is drawn only if its right end, pos[0] + scale[0] * (1 + POKER_LARGE_WIDTH),
        // is left of the viewport's right edge.
        if (hasPoker && (pos[0] + scale[0] + PokerDrawable.POKER_LARGE_WIDTH * scale[0] < gfxRenderer.getViewPort().right)) {
            pokerDrawable.draw(gfxRenderer);
        }
        for (SubImageEntry subImageEntry: subImages) {
            SourcedDrawable drawable = subImageEntry.drawable;
            // An unloaded sub-image is skipped this frame, marked non-final and requested again so
            // a later frame can draw it.
            if (!drawable.isTextureUnloaded()) {
                drawable.draw(gfxRenderer);
            } else {
                drawable.setTextureIsFinal(false);
                drawable.requestForTexture();
            }
        }

        // The overlay is drawn last so it sits on top of the children.
        drawOverlayDrawable(gfxRenderer);
    }

    @Override
    public void setPos(float x, float y, float z) {
        super.setPos(x, y, z);
        adjustSubImagePos();
    }

    @Override
    public void setScale(float sx, float sy, float sz) {
        super.setScale(sx, sy, sz);
        adjustSubImagePos();
    }

    /**
     * Example: pos (60,40,0), scale (100,40) and offset (5,-3,0.01) put a sub-image at (15, 57,
     * 0.01).
     */
    private void adjustSubImagePos() {
        for (SubImageEntry entry : subImages) {
            ImageDrawable drawable = entry.drawable;

            drawable.setPos(
                    pos[0] - scale[0]/2 + entry.offset[0],
                    pos[1] + scale[1]/2 + entry.offset[1],
                    pos[2] + entry.offset[2]);

            drawable.translate(0.0f, 0.0f);
        }
    }

    /**
     * Components repeat through the buffer: index i takes componentColors[i % length], so an RGBA
     * array gives every 4 floats the same color.
     */
    public void colorizeBackground(float[] componentColors) {
        for (int i = 0; i < backgroundBuffer.capacity(); ++i) {
            backgroundBuffer.put(i, componentColors[i % componentColors.length]);
        }
        pokerDrawable.colorizeBackground(componentColors);
    }

    /**
     * The offset array is kept by reference, and the position is not applied until the next
     * setPos, setScale or translate.
     */
    public void addSubImage(SourcedDrawable d, float[] offset) {
        subImages.add(new SubImageEntry(d, offset));
    }

    private final class SubImageEntry {
        SourcedDrawable drawable;
        float[] offset;

        public SubImageEntry(SourcedDrawable d, float[] offset) {
            super();
            this.drawable = d;
            this.offset = offset;
        }
    }

    public void setOverlayFactory(OverlayFactory factory) {
        overlayFactory = factory;
    }

    /**
     * Adding a type that is already present, or removing one that is absent, leaves the set
     * unchanged, but the overlay is still invalidated.
     */
    @Override
    public void setFocus(boolean hasFocus, int focusType) {
        if (hasFocus) {
            focusList.add(FocusType.valueOf(focusType));
        } else {
            focusList.remove(FocusType.valueOf(focusType));
        }

        invalidateOverlayDrawable();
    }

    //
    // Drawable interface
    //

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sub-images are destroyed after the divider.
        for (SubImageEntry subImageEntry : subImages) {
            subImageEntry.drawable.onDestroy();
        }
    }

    @Override
    public void calcScreenVisibility(RectF screenRect) {
        GTrace.TraceType traceType = GTrace.TraceType.Drawable;
        super.calcScreenVisibility(screenRect);

        for (SubImageEntry subImageEntry : subImages) {
            subImageEntry.drawable.calcScreenVisibility(screenRect);
        }
        // The poker takes the divider's visibility after super has computed it.
        pokerDrawable.setVisibility(isVisible());
        traceType = GTrace.TraceType.Drawable;
    }
}
