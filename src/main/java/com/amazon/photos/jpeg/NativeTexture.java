package com.amazon.photos.jpeg;

import android.opengl.GLES11Ext;

import com.amazon.photos.Log;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * Java side of a natively decoded image held as an EGLImage, optionally bound to a GL texture.
 */
public class NativeTexture {
    
    private static final String TAG = "NativeTexture";
    
    private long nativeContext;
    private int textureWidth;
    private int textureHeight;
    private int storageBytes;
    private int width;
    private int height;
    private int textureId;
    
    /**
     * Generates a GL texture and attaches this EGLImage to it. It throws when no EGLImage is held,
     * and does nothing more once textureId is nonzero.
     */
    public void bindEGLImageToTexture(@NonNull GL10 gl) {
        if (!hasNativeContext()) {
            throw new IllegalStateException("No EGLImage, unable to bind");
        } else if (hasTexture()) {
            Log.d(TAG, "Already bound, skipping");
        } else {
            int[] textures = new int[1];
            gl.glGenTextures(1, textures, 0);
            textureId = textures[0];
            
            // The new texture is bound as an external OES texture before the native attach call,
            // so that call runs with this binding current.
            gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            bindEGLImageToTexture();
        }
    }
    
    /**
     * Deletes the GL texture first, then releases the EGLImage; each step runs only when its
     * handle is nonzero.
     */
    public void destroy(@NonNull GL10 gl) {
        if (hasTexture()) {
            gl.glDeleteTextures(1, new int[] { textureId, }, 0);
        }
        if (hasNativeContext()) {
            destroyEGLImage();
        }
    }
    
    /**
     * Releases the EGLImage only when no GL texture has been generated for it.
     */
    public void destroy() {
        if (textureId != 0) {
            // a GL texture was generated for this NativeTexture and has not been deleted;
            // it can only be released through destroy(GL10)
            Log.w(TAG, "Texture id leaked. destroy() called with generated texture");
        } else if (hasNativeContext()) {
            destroyEGLImage();
        }
    }
    
    private native void bindEGLImageToTexture();

    private native void destroyEGLImage();
    
    /**
     * A nativeContext of 0 means no EGLImage is held.
     */
    public boolean hasNativeContext() {
        return nativeContext != 0;
    }

    public boolean hasTexture() {
        return textureId != 0;
    }
    
    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }
    
    /**
     * @return the generated GL texture id, or 0 if none has been generated
     */
    public int getTextureId() {
        return textureId;
    }

    /**
     * @return the number of storage bytes reported for this texture
     */
    public int getStorageBytes() {
        return storageBytes;
    }
    
    @Override
    protected void finalize() throws Throwable {
        // finalize has no GL10, so it can only use destroy(). If a texture was generated, the
        // EGLImage stays and a warning is logged.
        if (hasNativeContext()) {
            Log.w(TAG, "finalize destroying native texture");
            destroy();
        } else {
            // normal path
            Log.v(TAG, "finalize called normally");
        }
    }
}
