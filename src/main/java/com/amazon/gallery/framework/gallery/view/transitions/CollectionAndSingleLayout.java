/*
 * A 300 ms animation moves and scales the selected drawable toward the target drawable's position,
 * mesh size and texture transform while every other current drawable fades from opaque to
 * transparent. setData must run before beginTransition because it captures all start and end
 * values. onUpdate tweens each value with an ease-out cubic curve on progress, and it recomputes
 * the end texture transform from the target's texture on every frame. onStart hides both overlays
 * and sets the selected drawable's z. onStop runs the completion callback and turns the target
 * overlay back on.
 */
package com.amazon.gallery.framework.gallery.view.transitions;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.Tweener;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;

import java.util.List;

public class CollectionAndSingleLayout extends AbstractAnim implements NavigationTransition {
    protected final float ALPHA_TRANSPARENT = 0.0f;
    protected final float ALPHA_OPAQUE = 1.0f;

    protected MediaItemDrawable selectedDrawable, targetDrawable;
    protected List<AbstractDrawable> currentImages;
    protected List<AbstractDrawable> nextImages;

    private Runnable onComplete = null;
    /**
     * Scale and position hold x, y and z, but only the x and y slots are tweened.
     */
    private float[] startScale = {1.0f, 1.0f, 1.0f};
    private float[] endScale = {1.0f, 1.0f, 1.0f};
    protected float[] startPos = {0.0f, 0.0f, 0.0f};
    protected float[] endPos = {0.0f, 0.0f, 0.0f};

    /**
     * Texture scale and translation pairs, tweened separately from the mesh transform.
     */
    private float[] startTexScale = {1.0f, 1.0f};
    private float[] endTexScale = {1.0f, 1.0f};
    private float[] startTexPos = {0.0f, 0.0f};
    private float[] endTexPos = {0.0f, 0.0f};

    public CollectionAndSingleLayout() {
        super(300L);
        isDataSet = false;
    }

    @Override
    public void setData(GfxRenderer gfxRenderer, MediaItemDrawable selectedDrawable, MediaItemDrawable targetDrawable, DrawableList currentDrawableList, DrawableList nextDrawableList) {
        this.selectedDrawable = selectedDrawable;
        this.targetDrawable = targetDrawable;
        currentImages = (List<AbstractDrawable>) currentDrawableList.getDrawables();
        nextImages = (List<AbstractDrawable>) nextDrawableList.getDrawables();

        // The target gets its brightness animation enabled and its texture requested before any
        // values are read from it.
        targetDrawable.setEnableBrightnesAnim();
        targetDrawable.requestForTexture();

        float[] currentScale = selectedDrawable.getScale();
        startScale[0] = currentScale[0];
        startScale[1] = currentScale[1];
        // End scale is the mesh-size ratio applied to the selected mesh. Example: target width 400
        // and selected width 100 give 4.0, so the selected drawable grows to the target's width.
        endScale[0] = targetDrawable.getMeshWidth() / selectedDrawable.getMeshWidth();
        endScale[1] = targetDrawable.getMeshHeight() / selectedDrawable.getMeshHeight();

        // Positions are computed through an overridable method so a subclass can change the
        // direction of travel.
        calcStartEndPosForSelectedDrawable(currentDrawableList, nextDrawableList);
        float[] curTexScale = selectedDrawable.getTexScale();
        startTexScale[0] = curTexScale[0];
        startTexScale[1] = curTexScale[1];
        float[] curTexPos = selectedDrawable.getTexTranslate();
        startTexPos[0] = curTexPos[0];
        startTexPos[1] = curTexPos[1];

        // Start texture values come from the selected drawable and end values from the target,
        // rescaled by visible texture fractions.
        calcEndTextureTransform();

        isDataSet = true;
    }

    @Override
    public final void beginTransition(Runnable onComplete) {
        this.onComplete = onComplete;
        start();
    }

    @Override
    public final void onStart() {
        float[] currentPos = selectedDrawable.getPos();
        // Keeps x and y but sets z to 0.02, the same z onUpdate writes on every frame.
        selectedDrawable.setPos(currentPos[0], currentPos[1], 0.02f);
        selectedDrawable.showOverlayDrawable = false;
        targetDrawable.showOverlayDrawable = false;
    }

    @Override
    public void onStop() {
        // The callback runs before the target overlay is re-enabled; the selected drawable's
        // overlay stays hidden.
        if (onComplete != null) {
            onComplete.run();
        }
        targetDrawable.showOverlayDrawable = true;
    }

    @Override
    public void onUpdate(long animTimeMs) {
        // Recomputed on every frame so the end values follow the target's current texture and
        // texture transform, not only those seen in setData.
        calcEndTextureTransform();

        float alpha = Tweener.tweenValueEaseOutCubic(ALPHA_OPAQUE, ALPHA_TRANSPARENT, progress);
        float scaleX = Tweener.tweenValueEaseOutCubic(startScale[0], endScale[0], progress);
        float scaleY = Tweener.tweenValueEaseOutCubic(startScale[1], endScale[1], progress);
        float posX = Tweener.tweenValueEaseOutCubic(startPos[0], endPos[0], progress);
        float posY = Tweener.tweenValueEaseOutCubic(startPos[1], endPos[1], progress);

        float texScaleX = Tweener.tweenValueEaseOutCubic(startTexScale[0], endTexScale[0], progress);
        float texScaleY = Tweener.tweenValueEaseOutCubic(startTexScale[1], endTexScale[1], progress);
        float texPosX = Tweener.tweenValueEaseOutCubic(startTexPos[0], endTexPos[0], progress);
        float texPosY = Tweener.tweenValueEaseOutCubic(startTexPos[1], endTexPos[1], progress);

        // Only drawables in currentImages are touched. The selected one gets geometry, texture
        // transform and alpha enabled, and every other one gets the shared fading alpha.
        for (AbstractDrawable drawable : currentImages) {
            if (drawable == selectedDrawable) {
                drawable.setScale(scaleX, scaleY, 1.0f);
                drawable.setPos(posX, posY, 0.02f);
                drawable.setTexScale(texScaleX, texScaleY);
                drawable.setTexTranslate(texPosX, texPosY);
                drawable.setAlphaEnabled();
            } else {
                drawable.setAlpha(alpha);
            }
        }
    }

    private void calcEndTextureTransform() {
        Texture selectedDrawableTexture = selectedDrawable.getTexture();
        Texture targetDrawableTexture = targetDrawable.getTexture();

        // Visible fraction of each texture. Example: visible width 300 of width 512 gives about
        // 0.586.
        float selectedTexScaleX = (float) selectedDrawableTexture.getVisibleWidth() / (float) selectedDrawableTexture.getWidth();
        float selectedTexScaleY = (float) selectedDrawableTexture.getVisibleHeight() / (float) selectedDrawableTexture.getHeight();
        float targetTexScaleX = (float) targetDrawableTexture.getVisibleWidth() / (float) targetDrawableTexture.getWidth();
        float targetTexScaleY = (float) targetDrawableTexture.getVisibleHeight() / (float) targetDrawableTexture.getHeight();

        // Example: selected fraction 0.5 and target fraction 0.25 give a factor of 2, so the
        // target's texture scale and translation are doubled to express them against the selected
        // texture.
        float texScaleXFactor = selectedTexScaleX / targetTexScaleX;
        float texScaleYFactor = selectedTexScaleY / targetTexScaleY;

        float[] curTexScale = targetDrawable.getTexScale();
        endTexScale[0] = curTexScale[0] * texScaleXFactor;
        endTexScale[1] = curTexScale[1] * texScaleYFactor;

        float[] curTexPos = targetDrawable.getTexTranslate();
        endTexPos[0] = curTexPos[0] * texScaleXFactor;
        endTexPos[1] = curTexPos[1] * texScaleYFactor;
    }

    /**
     * Start is the selected drawable's own position. End is the target's position shifted by the
     * difference of the lists' x and y translations, which are elements 12 and 13 of each 16-float
     * matrix.
     */
    protected void calcStartEndPosForSelectedDrawable(DrawableList currentList, DrawableList nextList) {
        // Calculate start position
        float[] curMatrix = new float[16];
        currentList.getTransform(curMatrix);
        float[] curDrawableTransform = selectedDrawable.getPos();
        startPos[0] = curDrawableTransform[0];
        startPos[1] = curDrawableTransform[1];

        // Calculate end position, offset by the difference between the list transforms
        float[] nextMatrix = new float[16];
        nextList.getTransform(nextMatrix);
        float[] nextDrawableTransform = targetDrawable.getPos();
        endPos[0] = nextDrawableTransform[0] + nextMatrix[12] - curMatrix[12];
        // The x offset is added and the y offset subtracted. Example: next translation 50 and
        // current 20 move end x by +30 and end y by -30.
        endPos[1] = nextDrawableTransform[1] - (nextMatrix[13] - curMatrix[13]);
    }
}
