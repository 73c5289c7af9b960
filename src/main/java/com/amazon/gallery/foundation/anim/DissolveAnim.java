package com.amazon.gallery.foundation.anim;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

public class DissolveAnim extends AbstractAnim {
    public static final String TAG = DissolveAnim.class.getName();

    private AbstractDrawable currentImage;
    private AbstractDrawable nextImage;

    private boolean isDataSet;

    /**
     * Sets the data used for the animation
     * @param c The current image that is being dissolved out
     * @param n The next image that is being dissolved in
     * @param duration Length of the animation in millis
     */
    public final void setData(AbstractDrawable c, AbstractDrawable n, long duration){
        // onUpdate does nothing until this has run, and again after each stop, so reuse needs
        // another setData call.
        this.currentImage = c;
        this.nextImage = n;
        setDuration(duration);
        isDataSet = true;
    }
    
    @Override
    public final void onStart(){

    }

    @Override
    public final void onStop(){
        // Clears the flag so stale drawables are not touched after the animation ends.
        isDataSet = false;
    }

    @Override
    public final void onUpdate(long deltaTime){
        if(!isDataSet) return;

        // The two alphas always sum to 1. Example: progress 0.3 gives next 0.3 and current 0.7.
        float v = Tweener.tweenValueLinear(0f, 1f, this.progress);

        if(nextImage != null){
            nextImage.setAlpha(v);
        }

        if(currentImage != null){
            currentImage.setAlpha(1 - v);
        }
    }
}
