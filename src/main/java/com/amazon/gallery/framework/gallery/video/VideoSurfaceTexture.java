/*
 * A Texture bound to the external OES target, which a video player fills through an Android
 * SurfaceTexture. loadTexture runs first on the GL thread and creates both. After that,
 * onFrameAvailable raises a flag and asks for a render, and the render pass calls
 * uploadTexImageIfAvailable to take in the frame. destroyTexture releases both, so the texture can
 * be loaded again.
 */
package com.amazon.gallery.framework.gallery.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.amazon.gallery.foundation.gfx.RenderDecision;
import com.amazon.gallery.foundation.gfx.Texture;

/**
 * An external GL texture that a video player draws its frames into, through a SurfaceTexture.
 */
public final class VideoSurfaceTexture extends Texture implements SurfaceTexture.OnFrameAvailableListener {
    private SurfaceTexture surfaceTexture;
    /**
     * It is volatile because the SurfaceTexture callback sets it, while the GL thread reads it and
     * clears it.
     */
    private volatile boolean frameAvailable = false;

    public VideoSurfaceTexture() {
        textureBindingType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /**
     * Makes the GL texture and its SurfaceTexture; runs on the GL thread.
     */
    @Override
    public final void loadTexture() {
        GLES20.glGenTextures(1, textureName, 0);
        GLES20.glBindTexture(textureBindingType, textureName[0]);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_MIN_FILTER, textureMinFilter);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_MAG_FILTER, textureMagFilter);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_WRAP_S, textureWrapping);
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_WRAP_T, textureWrapping);
        surfaceTexture = new SurfaceTexture(textureName[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        isLoaded = true;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture texture) {
        frameAvailable = true;
        RenderDecision.needsRender();
    }

    /**
     * Takes the player's newest frame into the texture, if one came since the last call; runs on
     * the GL thread.
     */
    public final void uploadTexImageIfAvailable() {
        if (frameAvailable && surfaceTexture != null) {
            // The flag is cleared before updateTexImage, so a frame that arrives during the update
            // raises it again and is taken in on the next call.
            frameAvailable = false;
            surfaceTexture.updateTexImage();
        }
    }

    @Override
    public final void destroyTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        GLES20.glDeleteTextures(1, textureName, 0);
        textureName[0] = 0;
        isLoaded = false;
    }

    @Override
    public final long getByteSize() {
        // Counted as four bytes a pixel. The long literal makes the whole product long, e.g. 1920
        // x 1080 gives 8,294,400.
        return 4L * width * height;
    }
}
