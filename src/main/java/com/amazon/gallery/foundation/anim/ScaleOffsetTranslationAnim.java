package com.amazon.gallery.foundation.anim;

import android.graphics.PointF;

/**
 * An animation that interpolates scale and translation.
 */
public abstract class ScaleOffsetTranslationAnim extends AbstractAnim {

    protected PointF translationStart;
    protected PointF translationEnd;

    protected PointF scaleStart;
    protected PointF scaleEnd;

    /**
     * Interpolates translation and scale. The passed translationEnd is divided
     * by scaleEnd in place.
     * 
     * @param translationStart
     *            starting translation
     * @param translationEnd
     *            ending translation
     * @param scaleStart
     *            starting scale multiplier
     * @param scaleEnd
     *            ending scale multiplier
     */
    public ScaleOffsetTranslationAnim(PointF translationStart, PointF translationEnd, PointF scaleStart, PointF scaleEnd) {
        super();

        // The caller's PointF objects are kept by reference, so later changes the caller makes to
        // them also change the animation.
        this.translationStart = translationStart;
        this.translationEnd = translationEnd;

        // Match endTranslation to endScale
        translationEnd.x *= 1.0f / scaleEnd.x;
        // This divides the caller's translationEnd in place. For example, x 100 with scaleEnd.x 2
        // becomes 50. A scaleEnd component of 0 makes it infinite, and passing the same PointF
        // twice divides it twice.
        translationEnd.y *= 1.0f / scaleEnd.y;

        this.scaleStart = scaleStart;
        this.scaleEnd = scaleEnd;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onUpdate(long timeDelta) {
        // All four values share one progress value, so translation and scale stay in step.
        // timeDelta is not used.
        onUpdateValues(
                Tweener.tweenValueLinear(this.translationStart.x, this.translationEnd.x, this.progress),
                Tweener.tweenValueLinear(this.translationStart.y, this.translationEnd.y, this.progress),
                Tweener.tweenValueLinear(this.scaleStart.x, this.scaleEnd.x, this.progress),
                Tweener.tweenValueLinear(this.scaleStart.y, this.scaleEnd.y, this.progress));
    }

    /**
     * translateX and translateY arrive already divided by the end scale.
     */
    public abstract void onUpdateValues(float translateX, float translateY, float scaleX, float scaleY);  
}
