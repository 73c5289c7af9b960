/*
 * Scrolls a mosaic from startX to endX over 800 ms on an ease-out cubic curve, passing each
 * translation to the MosaicScroll callback. setData must run before the animation starts, because
 * onStart, onUpdate and onStop all use the callback it stores. update smooths each frame time with
 * the LowPassFilterLong before handing it to the base animation.
 */
package com.amazon.gallery.framework.gallery.anim;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.Tweener;

public final class MosaicPageScrollAnim extends AbstractAnim {
    private final LowPassFilterLong lpf = new LowPassFilterLong();
    private MosaicScroll mosaicScroll;
    private float startX = 0.0f;
    private float endX = 0.0f;
    private float tweenedValue = 0.0f;

    public interface MosaicScroll {
        void setTranslation(float translation);
    }

    public final void setData(MosaicScroll mosaicScroll, float startX, float endX) {
        this.mosaicScroll = mosaicScroll;
        this.startX = startX;
        this.endX = endX;
        this.tweenedValue = startX;
        setDuration(800);
    }

    // Smooths the frame time with a moving average over the recent frames
    @Override
    public final void update(long millis) {
        long index = 0;
        LowPassFilterLong lowPassFilterLong = this.lpf;
        // Writes the newest frame time over the oldest slot and wraps the index back to 0 after
        // slot 10.
        lowPassFilterLong.pastFrames[lowPassFilterLong.currentIndex] = millis;
        lowPassFilterLong.currentIndex++;
        if (lowPassFilterLong.currentIndex >= lowPassFilterLong.numHistory) {
            lowPassFilterLong.currentIndex = 0;
        }
        long count = 0;
        long total = 0;
        while (true) {
            int i = (int) index;
            if (i >= lowPassFilterLong.numHistory) {
                break;
            }
            total += lowPassFilterLong.pastFrames[i];
            count++;
            index = 1 + index;
        }
        // count is always the full 11 slots, so this never divides by zero. Ten 16 ms frames and
        // one 30 ms frame give 190 / 11 = 17.
        long mean = total / count;
        // Averages with the previous raw mean, not the previous smoothed value: (16 + 17) / 2 =
        // 16.
        long smoothed = (lowPassFilterLong.lastMean + mean) / 2;
        lowPassFilterLong.lastMean = mean;
        super.update(smoothed);
    }

    @Override
    public final void onStart() {
        this.mosaicScroll.setTranslation(this.startX);
    }

    @Override
    public final void onStop() {
        // Leaves the view at the last eased position rather than setting endX.
        this.mosaicScroll.setTranslation(this.tweenedValue);
    }

    @Override
    public final void onUpdate(long deltaTime) {
        this.tweenedValue = Tweener.tweenValueEaseOutCubic(this.startX, this.endX, this.progress);
        this.mosaicScroll.setTranslation(this.tweenedValue);
    }
}
