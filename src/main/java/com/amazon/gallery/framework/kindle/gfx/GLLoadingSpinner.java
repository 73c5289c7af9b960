/*
 * Draws a two-ring loading spinner with a text label in OpenGL ES 2.0, near the lower-left corner
 * of a screen whose y axis runs from -screenHeight up to 0. Sizes and margins come from the
 * resource ids in SpinnerParams. loadSpinnerTextures builds GL textures for the inner ring, the
 * outer ring and a text layout rendered from a View, and binds them to three SourcedDrawables.
 * initSpinnerPositions must come after loading, because loading resets every position to 0 and the
 * label offset depends on the loaded text width. Each draw call then turns the rings in opposite
 * directions by a fixed step.
 */
package com.amazon.gallery.framework.kindle.gfx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;
import android.view.View;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.drawable.SourcedDrawable;
import com.amazon.gallery.foundation.gfx.texture.AndroidResTextureSource;
import com.amazon.gallery.foundation.gfx.texture.ContextResource;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureResource;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureSource;
import com.amazon.photos.R;

public class GLLoadingSpinner {

    private static final String TAG = GLLoadingSpinner.class.getName();

    /**
     * Textures owned by this object. loadSpinnerTextures destroys any previous one before creating
     * its replacement, and a null text texture means the label is neither sized nor drawn.
     */
    private Texture spinnerInnerTexture = null;
    private Texture spinnerOuterTexture = null;
    private Texture spinnerTextTexture = null;

    private int INNER_ASSET_ID = R.drawable.spinner_16_inner_photos2;
    private int OUTER_ASSET_ID = R.drawable.spinner_16_outer_photos2;

    /**
     * Pixel defaults; the constructor always replaces all four with dimensions read from
     * resources.
     */
    private int spinnerDimension = 24;
    private int spinnerMarginLeft = 10;
    private int spinnerMarginBottom = 8;
    private int spinnerMarginRight = 4;

    /**
     * Angles in degrees, advanced once per draw call.
     */
    private float rotationForward = 0.0f;
    private float rotationBackward = 240.0f;

    private final SourcedDrawable spinnerInner = new SourcedDrawable();
    private final SourcedDrawable spinnerOuter = new SourcedDrawable();
    private final SourcedDrawable spinnerText = new SourcedDrawable();

    private SpinnerParams spinnerParams;

    /**
     * Each dimension is truncated to int, so 24.6 px becomes 24. Nothing is loaded here, and the
     * textures stay null until loadSpinnerTextures runs.
     */
    public GLLoadingSpinner(SpinnerParams spinnerParams, Resources resources) {
        this.spinnerParams = spinnerParams;

        spinnerDimension = (int) resources.getDimension(this.spinnerParams.SPINNER_DIMENSION_RESID);
        spinnerMarginLeft = (int) resources.getDimension(this.spinnerParams.SPINNER_MARGIN_LEFT_RESID);
        spinnerMarginBottom = (int) resources.getDimension(this.spinnerParams.SPINNER_MARGIN_BOTTOM_RESID);
        spinnerMarginRight = (int) resources.getDimension(this.spinnerParams.SPINNER_MARGIN_RIGHT_RESID);
    }

    /**
     * Places the spinner half its size plus a margin in from the left and bottom edges. With
     * dimension 24, marginLeft 10, marginBottom 8 and a height of 800, it lands at (22, -780).
     * Visibility is then computed against the whole screen rectangle in the same negative-y space.
     */
    public final void initSpinnerPositions(int screenWidth, int screenHeight) {
        setScreenSpacePos(spinnerMarginLeft + (spinnerDimension / 2.0f),
                (float) -screenHeight + spinnerMarginBottom + (spinnerDimension / 2.0f));

        final RectF viewportRect = new RectF(0, -screenHeight, screenWidth, 0);
        spinnerOuter.calcScreenVisibility(viewportRect);
        spinnerInner.calcScreenVisibility(viewportRect);
        spinnerText.calcScreenVisibility(viewportRect);
    }

    /**
     * Calling this again replaces all three textures, destroying each old one first.
     */
    public final void loadSpinnerTextures(Context context) {

        if (spinnerInnerTexture != null) {
            spinnerInnerTexture.destroyTexture();
            spinnerInnerTexture = null;
        }

        if (spinnerOuterTexture != null) {
            spinnerOuterTexture.destroyTexture();
            spinnerOuterTexture = null;
        }

        final AndroidResTextureSource textureSource = new AndroidResTextureSource();
        final ContextResource innerResource = new ContextResource(context, INNER_ASSET_ID);
        final ContextResource outerResource = new ContextResource(context, OUTER_ASSET_ID);

        // Both ring textures share one try block. If filling the inner one throws, the outer one
        // is not attempted, both fields stay null, and the failure is only logged.
        try {
            spinnerInnerTexture = textureSource.fillTexture(innerResource, spinnerDimension, spinnerDimension).texture;
            spinnerInnerTexture.setFilterStyle(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            spinnerInnerTexture.setTextureWrappingMode(GLES20.GL_CLAMP_TO_EDGE);
            spinnerInnerTexture.loadTexture();

            spinnerOuterTexture = textureSource.fillTexture(outerResource, spinnerDimension, spinnerDimension).texture;
            spinnerOuterTexture.setFilterStyle(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            spinnerOuterTexture.setTextureWrappingMode(GLES20.GL_CLAMP_TO_EDGE);
            spinnerOuterTexture.loadTexture();

        } catch (final FillTextureException e) {
            Log.e("LoadDefaultTextures", "FillTextureException ", e);
        }

        // inflate layout for text
        if (spinnerTextTexture != null) {
            spinnerTextTexture.destroyTexture();
            spinnerTextTexture = null;
        }

        final View view = View.inflate(context, spinnerParams.TEXT_LAYOUT_ID, null);
        // The text layout is measured within at most 420 by 300 px and laid out at its measured
        // size, which then becomes the texture size.
        view.measure(View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        final ViewTextureResource viewTextureResource = new ViewTextureResource(view, spinnerParams.TEXT_TEXTURE_NAME);
        final ViewTextureSource viewSource = new ViewTextureSource();
        try {
            spinnerTextTexture = viewSource.fillTexture(viewTextureResource, view.getMeasuredWidth(), view.getMeasuredHeight()).texture;
            spinnerTextTexture.setFilterStyle(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            spinnerTextTexture.setTextureWrappingMode(GLES20.GL_CLAMP_TO_EDGE);
            spinnerTextTexture.loadTexture();

        } catch (final FillTextureException e) {
            Log.e("LoadDefaultTextures", "FillTextureException ", e);
        }

        // set textures on drawables
        spinnerInner.enableRotation(true);
        // Both rings, and the label below, are reset to position (0, 0); their real positions come
        // from a later setScreenSpacePos call.
        spinnerInner.setDimensions(spinnerDimension, spinnerDimension);
        spinnerInner.setPos(0, 0, .06f);
        spinnerInner.translate(0, 0);
        spinnerInner.setTexture(spinnerInnerTexture);
        spinnerInner.setTextureIsFinal(true);

        spinnerOuter.enableRotation(true);
        spinnerOuter.setDimensions(spinnerDimension, spinnerDimension);
        spinnerOuter.setPos(0, 0, .05f);
        spinnerOuter.translate(0, 0);
        spinnerOuter.setTexture(spinnerOuterTexture);
        spinnerOuter.setTextureIsFinal(true);

        // text; left out, and never drawn, when its texture could not be filled
        if (spinnerTextTexture != null) {
            spinnerText.setScaleMode(ScaleMode.SCALE_TO_FIT);
            spinnerText.setDimensions(spinnerTextTexture.getWidth(), spinnerTextTexture.getHeight());
            spinnerText.setPos(0, 0, .06f);
            spinnerText.translate(0, 0);
            spinnerText.setTexture(spinnerTextTexture);
            spinnerText.setTextureIsFinal(true);
        }
    }

    public final void setScreenSpacePos(float left, float bottom) {
        spinnerInner.setPos(left, bottom, .06f);
        spinnerOuter.setPos(left, bottom, .05f);

        final float textWidth = spinnerTextTexture != null ? spinnerTextTexture.getWidth() : 0;
        // The label sits to the right of the rings. Its x adds half the spinner, the right margin
        // and half the text width, so from left 22 with dimension 24, margin 4 and a 100 px text
        // it goes to 22 + 12 + 4 + 50 = 88. Without a text texture the width counts as 0.
        spinnerText.setPos((spinnerDimension / 2.0f) + left + (textWidth / 2.0f) + spinnerMarginRight,
                bottom, .06f);
    }

    public final void draw(GfxRenderer renderer) {
        RenderDecision.needsRender();
        rotationForward += 7.5f;
        // Wraps the forward angle into (0, 360]: 355 + 7.5 gives 362.5, which is reduced to 2.5.
        if (rotationForward > 360) {
            rotationForward -= 360;
        }
        rotationBackward -= 5.0f;
        if (rotationBackward < 360) {
            rotationBackward += 360;
        }

        spinnerInner.setRotation(0, rotationForward);
        spinnerOuter.setRotation(0, rotationBackward);

        // GL_ONE for the source and one minus source alpha for the destination is the blend used
        // for colors already multiplied by alpha. Blending is enabled only around these draws and
        // disabled again afterwards.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnable(GLES20.GL_BLEND);

        // Loading spinner
        spinnerOuter.draw(renderer);
        spinnerInner.draw(renderer);
        if (spinnerTextTexture != null) {
            spinnerText.draw(renderer);
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
