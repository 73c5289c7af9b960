package com.amazon.gallery.foundation.anim;

import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;

/**
 * Animation that handles the panAndZoom effect.
 */
public class PanZoomAnim extends AbstractAnim {

    private float startScale;
    private float endScale;
    /**
     * Fixed three-element buffers. setData copies the first three entries, so startPos, endPos and
     * image.getScale() need at least three elements.
     */
    private float[] startPos = { 0f, 0f, 0f };
    private float[] endPos   = { 0f, 0f, 0f };
    private float origImageScale[]   = { 1f, 1f, 1f };
    protected AbstractDrawable image;
    private boolean isDataSet;

    /**
     * Sets the data required for the animation
     * @param image       The image drawable
     * @param startScale  The initial scale of the drawable
     * @param endScale    The final scale of the drawable
     * @param startPos    The starting position of the drawable
     * @param endPos      The ending position of the drawable
     * @param duration    The length of the animation in millis
     */
    public final void setData(AbstractDrawable image, float startScale, float endScale,
            float[] startPos, float[] endPos, long duration){

        this.image = image;
        this.startScale = startScale;
        this.endScale = endScale;

        // The scale is captured when setData runs. Later scales multiply it. Example: captured X
        // scale 2, startScale 1, endScale 1.5 moves X from 2 to 3.
        float[] origImgScale = image.getScale();

        for(int i=0; i<3; i++){
            this.startPos[i] = startPos[i];
            this.endPos[i] = endPos[i];
            this.origImageScale[i] = origImgScale[i];
        }
        
        this.setDuration(duration);

        this.isDataSet = true;
    }

    @Override
    public final void onStart(){
        // Dereferences image, so setData must come before start(). Z scale stays at its captured
        // value.
        image.setScale(origImageScale[0] * startScale, //X
                origImageScale[1] * startScale,         //Y
                origImageScale[2]);                    //Z

        // Z position is always forced to 0.
        image.setPos(startPos[0],
                startPos[1],
                0f); //Z
    }

    @Override
    public final void onStop(){

    }

    @Override
    public void onUpdate(long deltaTime){
        // This flag is never cleared, so data from setData survives stop() and restarts.
        if(!isDataSet) return;

        float s = Tweener.tweenValueLinear(startScale, endScale, this.progress);

        image.setScale(origImageScale[0] * s, //X
                       origImageScale[1] * s, //Y
                       origImageScale[2]);   //Z

        float x = Tweener.tweenValueLinear(startPos[0], endPos[0], this.progress);
        float y = Tweener.tweenValueLinear(startPos[1], endPos[1], this.progress);
        float z = 0f;

        image.setPos(x, y, z);
    }

    public final AbstractDrawable getImageDrawable(){
        return image;
    }
}
