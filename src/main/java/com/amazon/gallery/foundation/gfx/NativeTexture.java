/*
 * GL texture whose pixels arrive through native code. Its lifecycle methods only keep the flags
 * and the GL name consistent.
 */
package com.amazon.gallery.foundation.gfx;

import android.opengl.GLES20;

/**
 * A texture decoded by the native library. NativeTextureSource's native fillTexture creates the
 * GL texture and sets its name and size; this class only tracks and releases it.
 */
public class NativeTexture extends Texture {

    /**
     * The native fill has already uploaded the data.
     */
    @Override
    public void loadTexture() {
        isLoaded = isDataDecoded;
    }

    @Override
    public void destroyTexture() {
        GLES20.glDeleteTextures(1, textureName, 0);
        // Zeroing the name marks it as unused, since glGenTextures never hands out 0.
        textureName[0] = 0;
        isLoaded = false;
        isDataDecoded = false;
    }

    /**
     * RGBA, four bytes a texel.
     */
    @Override
    public long getByteSize() {
        // The long literal forces 64-bit arithmetic to avoid int overflow; 2048 x 2048 gives
        // 16,777,216 bytes.
        return 4L * width * height;
    }
}
