/*
 * Base class holding a GL texture's state for the texture pipeline. A loader sets the key and
 * dimensions, generates a GL name with setTextureName and marks the data decoded. A GL thread then
 * calls loadTexture, where a subclass uploads the data and sets isLoaded; destroyTexture releases
 * it all. isEquivalent and TextureHashKey compare the same two facts, image key and data size, so
 * textures can be matched regardless of instance.
 */
package com.amazon.gallery.foundation.gfx;

import android.opengl.GLES20;

/**
 * A GL texture: its name, binding type, sampling parameters and the size of its data. Subclasses
 * decide where the data comes from, how it is uploaded and how much memory it takes.
 */
public abstract class Texture {
    /**
     * The key of the image this texture shows. Textures of one image at different sizes share it.
     */
    protected Object key;
    /**
     * Size of the texture data, and of the part of it that holds the image.
     */
    protected int width;
    protected int height;
    protected int visibleWidth;
    protected int visibleHeight;

    /**
     * A one-element array, because glGenTextures and glDeleteTextures pass names through an int
     * array.
     */
    protected final int[] textureName = new int[1];
    /**
     * Defaults are 2D binding, edge clamping and linear filtering; the setters change them before
     * loading.
     */
    protected int textureBindingType = GLES20.GL_TEXTURE_2D;
    protected int textureWrapping = GLES20.GL_CLAMP_TO_EDGE;
    protected int textureMinFilter = GLES20.GL_LINEAR;
    protected int textureMagFilter = GLES20.GL_LINEAR;

    /**
     * Volatile because the flags are written on the loading or GL thread and read from other
     * threads.
     */
    protected volatile boolean isLoaded = false;
    protected volatile boolean isDataDecoded = false;

    /**
     * Two textures are equivalent when they show the same image at the same size.
     */
    public static boolean isEquivalent(Texture a, Texture b) {
        // Only key and data size are compared, not the visible size; a null key matches only
        // another null key.
        return a.width == b.width && a.height == b.height
                && (a.key == null ? b.key == null : a.key.equals(b.key));
    }

    /**
     * Uploads the data to GL. Runs on a thread with a current GL context.
     */
    public abstract void loadTexture();

    /**
     * Releases the GL texture and the data.
     */
    public abstract void destroyTexture();

    /**
     * Memory the texture takes, in bytes.
     */
    public abstract long getByteSize();

    public final Object getKey() {
        return key;
    }

    public final void setKey(Object key) {
        this.key = key;
    }

    /**
     * Sets the size of the data; the whole of it is visible.
     */
    public final void setDimensions(int width, int height) {
        // Resets the visible size to the full size, so after this call both sizes agree.
        this.width = this.visibleWidth = width;
        this.height = this.visibleHeight = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getVisibleWidth() {
        return visibleWidth;
    }

    public final int getVisibleHeight() {
        return visibleHeight;
    }

    /**
     * 0 until setTextureName runs, and again after NativeTexture's destroyTexture.
     */
    public final int getTextureName() {
        return textureName[0];
    }

    /**
     * Generates a GL name for this texture.
     */
    public final void setTextureName() {
        // Needs a current GL context on the calling thread.
        GLES20.glGenTextures(1, textureName, 0);
    }

    public final int getTextureBindingType() {
        return textureBindingType;
    }

    /**
     * Takes effect at the next loadTexture.
     */
    public final void setFilterStyle(int minFilter, int magFilter) {
        this.textureMinFilter = minFilter;
        this.textureMagFilter = magFilter;
    }

    public final void setTextureWrappingMode(int wrapping) {
        this.textureWrapping = wrapping;
    }

    public final boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Only sets the flag; NativeTexture's destroyTexture is where it is cleared.
     */
    public final void setDataDecoded() {
        isDataDecoded = true;
    }
}
