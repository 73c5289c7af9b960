package com.amazon.gallery.foundation.gfx.drawable;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.DrawableBrightnessAnim;
import com.amazon.gallery.foundation.debug.TextureCallbackDebugInfo;
import com.amazon.gallery.foundation.debug.TextureCallbackDebugger;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;

/**
 * Image drawable that loads its texture asynchronously through TextureLibrary from a source and
 * resource set once; it passes itself as both the priority provider and the ready callback.
 */
public class SourcedDrawable extends ImageDrawable implements TextureJobPriorityInterface, TextureReadyCallback {

    private static final String TAG = SourcedDrawable.class.getName();

    protected TextureResource textureResource;

    protected TextureSource textureSource;

    boolean enableBrightnessAnim = true; // whether a new texture may fade in with the brightness animation

    // run brightness anim now?
    private volatile boolean runBrightnessAnim = false;

    // whether the image is currently highlighted
    protected boolean highlighted = false;

    /**
     * Once true, textures that arrive later are dropped in onTextureReady; draw and onVisible
     * clear or bypass it to get a new texture applied.
     */
    protected volatile boolean isFinal = false;

    // flag to enforce call to setTextureSources(TextureSource ts, TextureResource tr) before starting async jobs
    protected boolean isTextureSourcesSet = false;
    
    // this drawables priority
    protected volatile Priority loadTexturePriority = Priority.PRELOAD;

    // animator classes
    private final AbstractAnim brightnessAnim = new DrawableBrightnessAnim(this);

    /**
     * This has to be called before calling requestTexture as it loads a texture from the textureSource/textureResource
     * specified. The sources can only be set once.
     *
     * @param textureSource - source type from which the texture is loaded, e.g cloud, local
     * @param tr - the associated textureResource which can have multiple versions of a texture
     */
    public final void setTextureSources(TextureSource textureSource, TextureResource tr) {
        // Sources are write-once; a second call throws even if it passes the same objects.
        if(isTextureSourcesSet) {
            throw new RuntimeException("ImageDrawable already has textureSource and textureResource set. Not allowed to change them.");
        }
        this.textureSource = textureSource;
        this.textureResource = tr;
        isTextureSourcesSet = true;
    }

    /**
     * Getter for our priority.
     *
     * {@inheritDoc}
     */
    @Override
    public final TextureJobPriorityInterface.Priority getPriority() {
        return loadTexturePriority;
    }

    public final TextureResource getTextureResource(){
        return textureResource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setDimensions(float width, float height) {
        super.setDimensions(width, height);
        if(isTextureSourcesSet) {
            // if we have dimensions set now and our texture is not yet loaded, then fetch it now
            if(isTextureUnloaded() && loadTexturePriority != Priority.NONE) {
                requestForTexture(loadTexturePriority == Priority.PRELOAD);
            }
        }
    }

    /**
     * Use default priority.
     */
    public void requestForTexture() {
        requestForTexture(false);
    }

    /**
     * Requests the texture for this sourced drawable at the size of its mesh.
     */
    public void requestForTexture(boolean preload) {
        if(!isTextureSourcesSet) {
            throw new RuntimeException("SourcedDrawable needs textureSource and textureResource to be set before async job.");
        }
        // Mesh size is truncated to whole pixels, e.g. 120.7 x 80.2 requests 120 x 80.
        requestDesiredSizeTexture(preload, (int) quadMesh.getWidth(), (int) quadMesh.getHeight());
    }

    public void requestDesiredSizeTexture(boolean preload, int requestedWidth, int requestedHeight) {
        // The priority is recorded even when returning early, so the later setDimensions call
        // requests with the same preload choice.
        loadTexturePriority = preload ? Priority.PRELOAD : Priority.LOAD;
        if(!hasDimensionsSet) {
            return;
        }

        // The library gets this drawable as its priority provider, so getPriority can change while
        // the job waits.
        TextureLibrary.getInstance().requestTexture(textureSource, textureResource, requestedWidth, requestedHeight, this, this, preload);
    }

    /**
     * Preloads the texture, once the dimensions of this drawable are set.
     */
    public final void preloadTexture() {
        if(!hasDimensionsSet) {
            return;
        }
        requestForTexture(true);
    }

    /**
     * Returns whether the current texture is final or intermediate.
     *
     * @return Boolean indicating if the texture is the final one
     */
    public final boolean isTextureFinal() {
        return isFinal;
    }

    public final void setTextureIsFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    @Override
    public void onVisible() {

        // A visible drawable with only an intermediate texture asks again at LOAD priority.
        if(isTextureUnloaded() || !isFinal) {
            loadTexturePriority = Priority.LOAD;
            requestForTexture();
        }

        super.onVisible();
    }

    @Override
    public void onHidden() {
        super.onHidden();
        // With NONE, setDimensions no longer starts a request.
        loadTexturePriority = Priority.NONE;
        RenderDecision.needsRender();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loadTexturePriority = Priority.NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(final GfxRenderer r) {

        // a visible drawable whose texture is not loaded requests it again
        if(isVisible() && !texture.isLoaded()) {
            // Clearing isFinal lets the incoming texture be applied; while unloaded this requests
            // again on every visible draw.
            isFinal = false;
            requestForTexture();
        }

        super.draw(r);

        // do animation
        if (runBrightnessAnim) {
            // clear the flag
            runBrightnessAnim = false;

            if(!brightnessAnim.isStopped()) {
                brightnessAnim.stop();
            }

            // start brightness animation
            if (isPlacehoderShown) {
                brightnessAnim.start();
            } else {
                setTextureBrightness(1.0f);
            }
        }

    }

    // -------------------------------------------------------------------
    // Texture callback
    // -------------------------------------------------------------------

    @Override
    public final void onTextureReady(final Texture texture, boolean isFinalTexture) {

        // if animation is stopped and we got ourselves a new texture to display, reset the brightness to 100%
        if(brightnessAnim.isStopped()) {
            setTextureBrightness(1.0f);
        }

        // once the current texture is final, incoming textures are not applied
        if(!this.isFinal) {

            // set the flag to whether this is final or not
            this.isFinal = isFinalTexture;

            // start at about 20% brightness when the placeholder shows, then animate to full brightness
            if (isPlacehoderShown && enableBrightnessAnim && isTextureUnloaded() && !highlighted && isVisible()) {
                runBrightnessAnim = true;
                setTextureBrightness(0.2078f);
            } else {
                runBrightnessAnim = false;
                setTextureBrightness(1.0f);
            }

            // Brightness is set before the texture so the first frame with it already has the
            // dimmed or full value.
            setTexture(texture);

            // only request a render when visible
            if(isVisible()) {
                RenderDecision.needsRender();
            }

            onDebugInfo(TextureCallbackDebugInfo.TEXTURE_LOADED);

        } else {
            onDebugInfo(TextureCallbackDebugInfo.TEXTURE_COMING_WHEN_ALREADY_FINAL);
        }

        // The material is reapplied on every callback, including dropped textures.
        if(this.imageMaterial != null) {
            this.setMaterial(imageMaterial);
        }
    }

    /**
     * Set the current highlight value, which changes the brightness of the texture.
     * @param value whether the image is highlighted
     */
    public final void setImageHighlight(boolean value) {
        // A running fade is stopped so it cannot overwrite the highlight brightness of 0.5.
        if(!brightnessAnim.isStopped()) {
            brightnessAnim.stop();
        }

        // set flag
        highlighted = value;

        if (highlighted) {
            runBrightnessAnim = false;
            // highlighted value
            setTextureBrightness(0.5f);
        } else {
            setTextureBrightness(1.0f);
        }

        // Re-runs the visibility check, which requests again if the texture is unloaded or not
        // final.
        if(isVisible()) {
            onVisible();
        }

    }

    /**
     * Always disables the fade-in; nothing in this class sets it back to true.
     */
    public final void setEnableBrightnesAnim() {
        this.enableBrightnessAnim = false;
    }

    /**
     * A failed load changes no state; the next onVisible or visible draw of an unloaded texture
     * requests again.
     */
    @Override
    public final void onTextureLoadFailed() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDebugInfo(TextureCallbackDebugInfo event) {

        // Tints the mesh with the event colour only while the debugger is on; events without a
        // colour change nothing.
        if(TextureCallbackDebugger.isEnabled()) {

            float[] rgb = event.getColor();

            if(rgb != null) {
                // create the color buffer
                quadMesh.initColorBuffer(rgb);
                RenderDecision.needsRender();
            }
        }
    }

}
