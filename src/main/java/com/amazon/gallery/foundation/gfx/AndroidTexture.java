/*
 * Holds a decoded Bitmap until loadTexture uploads it to an OpenGL ES texture and recycles it.
 * setBitmap, usually through initTextureWithBitmapAndKey, must come first and records the size and
 * byte count. setConvertToMipmap, if used, must precede loadTexture. destroyTexture deletes the GL
 * texture and clears the loaded and decoded flags.
 */
package com.amazon.gallery.foundation.gfx;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.math.MathUtils;

public class AndroidTexture extends Texture {
    private static final String TAG = AndroidTexture.class.getName();

    private Bitmap bitmap = null;
    private long byteSize = 0;
    private boolean convertToMipmap = false;

    public AndroidTexture() {
        this.textureBindingType = GLES20.GL_TEXTURE_2D;
    }

    public final void setBitmap(final Bitmap aBitmap) {
        this.bitmap = aBitmap;
        // Row stride times height: a 256x256 ARGB_8888 bitmap gives 1024 x 256 = 262144 bytes.
        this.byteSize = this.bitmap.getRowBytes() * this.bitmap.getHeight();
        this.width = aBitmap.getWidth();
        this.visibleWidth = this.width;
        this.height = aBitmap.getHeight();
        this.visibleHeight = this.height;

        this.isDataDecoded = true;
    }

    @Override
    public final long getByteSize() {
        return this.byteSize;
    }

    @Override
    public final void loadTexture() {

        if (this.bitmap == null) {
            throw new RuntimeException("Error: bitmap is null");
        }

        // textureName is an array; glGenTextures writes the new name into index 0, and 0 there
        // means no name was generated.
        GLES20.glGenTextures(1, this.textureName, 0);

        if (this.textureName[0] == 0) {
            throw new RuntimeException("Error loading texture");
        }

        // Bind to the texture in OpenGL
        GLES20.glBindTexture(this.textureBindingType, this.textureName[0]);

        // Parameters apply to the currently bound texture, so the bind above must come first.
        GLES20.glTexParameteri(this.textureBindingType, GLES20.GL_TEXTURE_WRAP_S, this.textureWrapping);
        GLES20.glTexParameteri(this.textureBindingType, GLES20.GL_TEXTURE_WRAP_T, this.textureWrapping);
        GLES20.glTexParameteri(this.textureBindingType, GLES20.GL_TEXTURE_MAG_FILTER, this.textureMagFilter);
        GLES20.glTexParameteri(this.textureBindingType, GLES20.GL_TEXTURE_MIN_FILTER, this.textureMinFilter);

        GLUtils.texImage2D(this.textureBindingType, 0, this.bitmap, 0);

        // generate the mipmap before flush
        final boolean isMipmapFiltering = (this.textureMinFilter == GLES20.GL_LINEAR_MIPMAP_NEAREST
                || this.textureMinFilter == GLES20.GL_LINEAR_MIPMAP_LINEAR
                || this.textureMinFilter == GLES20.GL_NEAREST_MIPMAP_NEAREST
                || this.textureMinFilter == GLES20.GL_NEAREST_MIPMAP_LINEAR);
        // Mipmaps are generated only for power-of-two sizes: 512x256 qualifies, 500x256 does not.
        boolean canMakeMipmap = MathUtils.isPowerOfTwo(this.width) && MathUtils.isPowerOfTwo(this.height);
        if (this.convertToMipmap && canMakeMipmap) {
            if (!isMipmapFiltering) {
                GLogger.w(TAG,
                        "warning: creating mipmap, but textureMinFilter is not using a mipmap");
            }
            // the mipmap levels add about a third to the size
            byteSize = (long) (byteSize * 1.33f);
            // The 1.33 factor above turns 262144 bytes into 348651; glGenerateMipmap builds its
            // levels from level 0 uploaded by texImage2D, so it must follow the upload.
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
            GLES20.glGenerateMipmap(this.textureBindingType);
        } else {
            if (isMipmapFiltering) {
                GLogger.w(TAG,
                        "warning: mipmap not created, but textureMinFilter is using a "
                                + "mipmap filter. Check image size.");
            }
        }

        GLES20.glFlush();

        // The bitmap is released after upload; a second loadTexture without a new setBitmap throws
        // because bitmap is null.
        this.bitmap.recycle();
        this.bitmap = null;

        this.isLoaded = true;
    }

    @Override
    public final void destroyTexture() {
        // Resets the loaded, decoded and size state so the texture reads as empty until a new
        // bitmap is set.
        GLES20.glDeleteTextures(1, this.textureName, 0);

        this.bitmap = null;

        this.isLoaded = false;
        this.isDataDecoded = false;

        this.byteSize = 0;
        this.width = 0;
    }

    public final void initTextureWithBitmapAndKey(final Bitmap bitmap, final Object key) {
        this.setBitmap(bitmap);
        this.setKey(key);
    }

    /**
     * Switches the min filter to a mipmap filter; a non-power-of-two image still gets no mipmap,
     * and loadTexture logs a warning.
     */
    public final void setConvertToMipmap() {
        this.convertToMipmap = true;
        this.textureMinFilter = GLES20.GL_LINEAR_MIPMAP_NEAREST;
    }
}
